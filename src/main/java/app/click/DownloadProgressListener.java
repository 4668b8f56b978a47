package app.click;

import java.io.File;

import app.request.RequestBuilder;
import app.task.ActionClickListener;
import app.webview2.WebViewActivity;

// Hears a started download: its progress, and at its end start is enabled and stop disabled again
public final class DownloadProgressListener implements RequestBuilder.Listener {

    public final ActionClickListener source;
    public long done;
    public File file;

    public DownloadProgressListener(ActionClickListener source) {
        this.source = source;
    }

    @Override
    public void onProgress(long done, long total) {
        this.done = done;
    }

    @Override
    public void onEnd(File file) {
        this.file = file;
        WebViewActivity activity = (WebViewActivity) source.host;
        activity.startButton.setEnabled(true);
        activity.stopButton.setEnabled(false);
    }
}
