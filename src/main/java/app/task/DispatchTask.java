package app.task;

// Runs on the UI thread: 10 and 11 grant a page's permission request (system engine, X5) what it asked
public final class DispatchTask implements Runnable {

    public final Object owner;
    public final int mode;
    public final Object payload;

    public DispatchTask(Object owner, int mode, Object payload) {
        this.owner = owner;
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (mode == 10) {
            android.webkit.PermissionRequest request = (android.webkit.PermissionRequest) payload;
            request.grant(request.getResources());
        } else if (mode == 11) {
            com.tencent.smtt.export.external.interfaces.PermissionRequest request =
                    (com.tencent.smtt.export.external.interfaces.PermissionRequest) payload;
            request.grant(request.getResources());
        }
    }
}
