/*
 * Holds a flag value of 33554432 on API 31 and above, otherwise 0.
 */
package app.ipc;

import android.os.Build;

public final class PendingIntentFlags {

    public static final int pendingIntentFlags = (Build.VERSION.SDK_INT >= 31) ? 33554432 : 0;
}
