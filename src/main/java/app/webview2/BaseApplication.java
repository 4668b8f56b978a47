package app.webview2;

import android.app.Application;

public class BaseApplication extends Application {

    public static BaseApplication instance;
    // Set by the page bridges' getSource check and when a video goes fullscreen
    public static boolean initialized;
    // Set when a page has shown a fullscreen video
    public static boolean customViewShown;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
