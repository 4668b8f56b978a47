package app.request;

// Knows the last started request, so that the stop button can cancel it while it runs
public final class RequestManager {

    public static final Object lock = new Object();

    public RequestBuilder running;

    public void cancel() {
        synchronized (lock) {
            if (running != null) {
                running.cancelled = true;
            }
        }
    }
}
