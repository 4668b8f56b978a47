/*
 * Thin wrappers over the platform's own permission check and request. Requests always use request
 * code 0, which a result handler has to match.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

public final class PermissionCompat {

    // 0 when granted
    public static int check(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void request(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 0);
    }
}
