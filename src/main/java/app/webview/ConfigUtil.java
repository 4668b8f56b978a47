package app.webview;

public final class ConfigUtil {

    // The screen width in pixels; a move that began in its left fifth may be taken by the parent
    public static int screenWidth;
}
