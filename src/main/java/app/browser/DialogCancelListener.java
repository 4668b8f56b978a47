/*
 * A dialog button listener that dismisses the dialog on any click; the stored mode and host do not
 * change what a click does.
 */
package app.browser;

import android.content.DialogInterface;

// Closes the dialog
public final class DialogCancelListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object host;

    public DialogCancelListener(int mode, Object host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
