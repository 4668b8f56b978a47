/*
 * Collects a two-button dialog's texts and listeners in public fields, then builds and shows an
 * AlertDialog from them.
 */
package app.click;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// A dialog with a title, a message, a positive and a negative button
public final class AlertDialogBuilder {

    public final Context context;
    public String title;
    public String message;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public String negativeText;
    public DialogInterface.OnClickListener negativeListener;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Reads the fields at call time, so they must be set before the call. Each call shows a new
     * dialog, and a button with a null listener only closes the dialog.
     */
    public AlertDialog show() {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
