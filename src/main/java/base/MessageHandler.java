package base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import app.flash.activity.FlashlightActivity;
import app.webview.AnalyticsEvent;

/**
 * Gets the outcome of decoding a picked picture (the text in obj, null when no code was found):
 * a text goes on as a camera scan's does, none gives a short message.
 */
public final class MessageHandler extends Handler {

    public final FlashlightActivity activity;

    public MessageHandler(FlashlightActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        String text = (String) message.obj;
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(activity, "No code found", Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsEvent event = new AnalyticsEvent(33221);
        event.text = text;
        EventBus.getDefault().post(event);
        activity.finish();
    }
}
