package app.client.browser.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

// The X5 web view that the swipe view builds on
public class BaseTouchView extends WebView {

    public BaseTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
