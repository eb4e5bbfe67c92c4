/*
 * Passes a fetched Release, the launch callback and the context to one of two AppUpdatePrompt
 * handlers. Both constructors take the same six types but in a different order, and they differ
 * only in the kind they set. The order ending in settings sets kind 1, which runs
 * onLaunchReleaseForced. The order ending in client sets kind 0, which runs
 * onLaunchReleaseReceived.
 */
package com.velvevex.update;

import android.app.Activity;

import app.ui.LayoutHelper;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

/// Detached task for AppUpdatePrompt.
public final class ReleaseConsumerTask implements Runnable {
    public final int kind;
	public final Activity activity;
	public final UpdateClient.Release release;
	public final LayoutHelper listener;
	public final UpdateClient client;
	public final AppSettings settings;
	public final Consumer callback;
	/**
	 * The order LayoutHelper, UpdateClient, AppSettings selects the forced handler. Swapping the
	 * last three arguments to AppSettings, LayoutHelper, UpdateClient selects the other
	 * constructor and the normal handler.
	 */
	public ReleaseConsumerTask(
        Activity activity, Consumer callback, UpdateClient.Release release,
        LayoutHelper listener, UpdateClient client, AppSettings settings)
    {
        this.kind = 1;
        this.activity = activity;
        this.callback = callback;
        this.release = release;
        this.listener = listener;
        this.client = client;
        this.settings = settings;
    }
    public ReleaseConsumerTask(Activity activity, Consumer callback,
        UpdateClient.Release release, AppSettings settings, LayoutHelper listener,
        UpdateClient client) {

        this.kind = 0;
        this.activity = activity;
        this.callback = callback;
        this.release = release;
        this.settings = settings;
        this.listener = listener;
        this.client = client;
    }
	@Override
	public void run() {
        switch (kind) {
            case 0: AppUpdatePrompt.onLaunchReleaseReceived(activity, callback, release, settings, listener, client); break;
            default: AppUpdatePrompt.onLaunchReleaseForced(activity, callback, release, settings, listener, client);
        }
    }
}
