/*
 * AppOpsManager calls of API 29 and later, kept apart so older code paths never link against them.
 */
package app.compat;

import android.app.AppOpsManager;

public final class AppOpsCompat {
    private AppOpsCompat() {
    }

    /** Mode of the usage-stats op for uid/packageName (0 = MODE_ALLOWED); never throws a SecurityException. */
    public static int checkUsageStatsOp(AppOpsManager manager, int uid, String packageName) {
        return manager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
    }
}
