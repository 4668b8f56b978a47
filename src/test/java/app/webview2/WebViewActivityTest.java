package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void launcherStartsWithBothEnginesAndShowsCurrentView() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertNotNull(a.x5Browser);
        assertNotNull(a.systemBrowser);
        assertSame(a.systemWebView, a.currentView);
        assertEquals(View.VISIBLE, a.currentView.getVisibility());
        assertEquals(View.GONE, a.x5WebView.getVisibility());
    }
}
