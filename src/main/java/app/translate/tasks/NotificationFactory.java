/*
 * Builds the ongoing, silent notification for the translation service. Each call first registers a
 * low-importance channel with no sound, vibration or badge. It then picks the title from the
 * snapshot's busy state and the text from its trigger mode. A tap opens the main activity, and
 * three actions (translate now, toggle auto, stop) each send a service intent carrying only an
 * action string. A null snapshot reads as idle and hybrid.
 */
package app.translate.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.TriggerMode;
import com.velvevex.service.TranslateService;

/**
 * Builds the foreground notification for the translation service.
 */
public final class NotificationFactory {

    public static Notification buildNotification(Context ctx, ServiceSnapshot snapshot) {
        // Crea el canal de notificación del servicio.
        if (ctx != null) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        "translate_service",
                        ctx.getString(R.string.notif_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                ch.setDescription(ctx.getString(R.string.notif_channel_desc));
                ch.setShowBadge(false);
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
        }

        // The title shows working only when a snapshot exists and its state reports busy; a null
        // snapshot gives the idle title.
        String title = ctx.getString(
                (snapshot != null && snapshot.state.isBusy()) ?
                        R.string.notif_title_working : R.string.notif_title_idle
        );
        // Sin snapshot se asume el modo híbrido.
        String text = ctx.getString(
                (snapshot == null || snapshot.triggerMode == TriggerMode.HYBRID) ?
                        R.string.notif_content_hybrid : R.string.notif_content_manual
        );

        // Intent para abrir la app desde la notificación.
        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 100 is kept apart from the 101–103 used by the actions. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching pending intent, and FLAG_IMMUTABLE stops other apps
        // from changing it.
        PendingIntent openPi = PendingIntent.getActivity(
                ctx, 100, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Botones de acción.
        PendingIntent translatePi = createActionIntent(101, ctx, "com.velvevex.service.ACTION_TRANSLATE_NOW");
        PendingIntent togglePi = createActionIntent(102, ctx, "com.velvevex.service.ACTION_TOGGLE_AUTO");
        PendingIntent stopPi = createActionIntent(103, ctx, "com.velvevex.service.ACTION_STOP");

        // The label names the switch the button will make: in hybrid mode, or with no snapshot, it
        // shows the "auto off" text, otherwise "auto on".
        String toggleLabel = (snapshot == null || snapshot.triggerMode == TriggerMode.HYBRID) ?
                ctx.getString(R.string.notif_action_auto_off) : ctx.getString(R.string.notif_action_auto_on);

        // The channel id must match the one registered above, or newer platform versions will not
        // post the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "translate_service");
        builder.setSmallIcon(R.drawable.ic_butterfly);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(openPi);
        // Notificación persistente que solo alerta una vez.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.addAction(R.drawable.ic_translate, ctx.getString(R.string.notif_action_translate), translatePi);
        builder.addAction(R.drawable.ic_auto, toggleLabel, togglePi);
        builder.addAction(R.drawable.ic_stop, ctx.getString(R.string.notif_action_stop), stopPi);
        return builder.build();
    }

    /**
     * Each action intent targets TranslateService with its own action string and its own request
     * code, so the three pending intents stay distinct.
     */
    public static PendingIntent createActionIntent(int requestCode, Context ctx, String action) {
        Intent intent = new Intent(ctx, TranslateService.class);
        intent.setAction(action);
        return PendingIntent.getService(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
