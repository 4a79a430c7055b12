/*
 * Asks the context whether this app currently holds the named permission.
 */
package permission;

import android.content.Context;

public class PermissionChecker {

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
