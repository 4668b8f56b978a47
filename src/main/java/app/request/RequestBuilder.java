/*
 * start registers the request with the shared RequestManager, so the stop button can raise its
 * cancelled flag. The copy loop checks that flag after every read. The message, enabled, content,
 * duration and config fields are plain data that the download itself never reads.
 */
package app.request;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.webview2.BaseApplication;

/**
 * A download of one address into the app's download folder, run once in the background. The
 * listener hears of its progress and its end on the main thread.
 */
public final class RequestBuilder {

    public interface Listener {
        void onProgress(long done, long total);

        // file is null when the request failed or was cancelled
        void onEnd(File file);
    }

    public static final class Animation {
        public int duration;
    }

    public static final class Config {
        public final Animation animation = new Animation();
    }

    public final String address;
    // How the caller shows the request: its message, whether it is shown, its content and timings
    public String message;
    public boolean enabled;
    public Object content;
    public int duration;
    public final Config config = new Config();
    public Listener listener;
    public boolean started;
    /**
     * Volatile because the main thread sets it and the download thread reads it.
     */
    volatile boolean cancelled;

    private final Handler main = new Handler(Looper.getMainLooper());

    public RequestBuilder(String address) {
        this.address = address;
    }

    public void start() {
        // A request runs only once: a second start throws, even after the first run has ended.
        if (started) {
            throw new IllegalStateException("The request has started already");
        }
        started = true;
        // Registered under the same lock that cancel holds, so a cancel sees either the earlier
        // request or this one, never a half-set field.
        synchronized (RequestManager.lock) {
            RequestManagerHolder.instance.running = this;
        }
        new Thread(this::download).start();
    }

    private void download() {
        File dir = BaseApplication.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The name comes from the address alone, and FileOutputStream truncates, so a download
        // whose guessed name matches an earlier file overwrites it.
        File file = new File(dir, URLUtil.guessFileName(address, null, null));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // This is -1 when the server gives no length, and onProgress then receives -1 as
                // total.
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read, so a cancel stops the copy within one buffer; the
                    // exception takes the failure path below.
                    if (cancelled) {
                        throw new InterruptedIOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long progress = done;
                    // Posts once per buffer read: a 1 MB body read in full 8192-byte buffers gives
                    // 128 posts. The listener must be set by the time each post runs.
                    main.post(() -> listener.onProgress(progress, total));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes the partial file. A malformed address or a failed connection also ends here.
            file.delete();
            file = null;
        }
        File result = file;
        // Posted on the same handler after every progress post, so onEnd comes last and only once.
        main.post(() -> listener.onEnd(result));
    }
}
