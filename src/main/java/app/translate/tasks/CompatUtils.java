/*
 * Static wrappers that route newer platform calls through one place: turning off navigation bar
 * contrast, turning on TLS session tickets, and binding a service with an executor.
 */
package app.translate.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ssl.SSLSockets;
import android.view.Window;

import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

/**
 * Llamadas a APIs de plataforma recientes.
 */
public final class CompatUtils {

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static boolean bindServiceCompat(Context ctx, Intent intent, ServiceConnection conn, Executor executor) {
        // BIND_AUTO_CREATE creates the service when needed; the other two flags tie its importance
        // to the caller's activity and pass the caller's capabilities.
        int flags = Context.BIND_AUTO_CREATE
                    | Context.BIND_ADJUST_WITH_ACTIVITY
                    | Context.BIND_INCLUDE_CAPABILITIES;
        // The executor overload delivers the connection callbacks on the given executor.
        return ctx.bindService(intent, flags, executor, conn);
    }
}
