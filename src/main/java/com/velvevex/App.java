/*
 * Application object that publishes itself as a static instance, registers two quiet notification
 * channels, and hands the rest of start-up to the io executor. Its volatile service fields are
 * filled off the main thread and read from the UI. MainActivity waits on initFuture before
 * routing, and falls back to default theme and onboarding when instance is still null.
 */
package com.velvevex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.translate.ChatTranslationClient;
import app.translate.TranslationContext;

import com.velvevex.data.AppDatabase;
import com.velvevex.data.AppSettings;
import com.velvevex.data.SecureStore;
import com.velvevex.model.ModelManager;
import com.velvevex.update.UpdateClient;

import java.util.concurrent.CompletableFuture;

import storage.SecureStorage;

import app.concurrent.AppExecutors;

public final class App extends Application {
    /**
     * Assigned at the start of onCreate, before any other start-up step, so an activity created
     * afterwards sees a non-null value.
     */
    public static App instance;
    /**
     * MainActivity attaches its launch callback with whenComplete, which runs whether the future
     * completes normally or exceptionally.
     */
    public final CompletableFuture<App> initFuture = new CompletableFuture<>();
    /**
     * These fields are volatile because the io executor writes them while the main thread reads
     * them, for example settings in MainActivity.applyThemeAndRoute.
     */
    public volatile AppDatabase database;
    public volatile TranslationContext cache;
    public volatile SecureStore secureStore;
    public volatile AppSettings settings;
    public volatile ChatTranslationClient translationClient;
    public volatile ModelManager modelManager;
    public volatile SecureStorage secureStorage;
    public final UpdateClient updateClient = new UpdateClient();

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before the channels are created and before the io task is queued, so code running
        // from that task can already reach the instance.
        instance = this;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // When the NotificationManager lookup returns null, channel creation is skipped and
        // start-up still continues.
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel("translate_service",
                getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notif_channel_desc));
            // Low importance with no badge, sound or vibration keeps the ongoing service
            // notification quiet.
            channel.setShowBadge(false); channel.setSound(null, null); channel.enableVibration(false);
            nm.createNotificationChannel(channel);
            // The model download channel reuses the settings string for managing models as its
            // visible name.
            NotificationChannel modelChannel = new NotificationChannel("model_download",
                getString(R.string.settings_models_manage), NotificationManager.IMPORTANCE_LOW);
            modelChannel.setShowBadge(false); modelChannel.setSound(null, null); modelChannel.enableVibration(false);
            nm.createNotificationChannel(modelChannel);
        }
        // Remaining start-up work runs on the io executor.
        AppExecutors.io.execute(new app.task.TargetRunnable(5, this));
    }
}
