package app.webview;

/**
 * An event that goes over EventBus: 33221 carries a scanned text, 332341 tells of a fullscreen video.
 */
public final class AnalyticsEvent {

    public final int code;
    public String text;

    public AnalyticsEvent(int code) {
        this.code = code;
    }
}
