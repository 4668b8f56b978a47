package config;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's settings, with plain defaults.
 */
public final class AppConfig {

    public static SharedPreferences preferences;
    public static String userAgent = "";
    public static boolean cacheEnabled = true;
    public static int textZoom = 100;

    public static boolean blockFullscreenVideo = false;
    public static boolean showMenuOnVideo = false;
    public static String screenOrientation = "portrait";
    public static boolean fullscreen = false;

    // Comma-separated domains whose pages the app's own client keeps in the view; empty keeps all
    public static String internalDomains = "";
    // Colour of the top bar; empty takes it from the page
    public static String themeColor = "";
    public static String customScript = "";
    public static boolean defaultScriptDisabled = false;
    public static boolean appendExtraScript = false;
    public static String startPage = "about:blank";

    // Writes the Base64 data to the file at path
    public static void writeDataUri(String base64, String path) throws IOException {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }
}
