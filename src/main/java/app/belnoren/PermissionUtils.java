/*
 * Reports whether a permission is granted. It uses checkSelfPermission on Android 6.0 (API 23) and
 * later, and checkCallingOrSelfPermission before that.
 */
package app.belnoren;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

	@TargetApi(Build.VERSION_CODES.M)
	public static final boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            : context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

}
