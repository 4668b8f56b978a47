/*
 * The one RequestManager that started requests register with and that the stop button cancels
 * through.
 */
package app.request;

public final class RequestManagerHolder {

    public static final RequestManager instance = new RequestManager();
}
