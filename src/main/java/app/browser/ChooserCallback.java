package app.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

// A JS dialog's button in the system engine: modes 1 and 3 confirm, 0 and 2 cancel
public final class ChooserCallback implements DialogInterface.OnClickListener {

    public final JsResult result;
    public final int mode;

    public ChooserCallback(JsResult result, int mode) {
        this.result = result;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 1 || mode == 3) {
            result.confirm();
        } else {
            result.cancel();
        }
    }
}
