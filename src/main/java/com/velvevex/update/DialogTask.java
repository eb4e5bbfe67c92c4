/*
 * Bundles the arguments for one of two AppUpdatePrompt steps into a Runnable so that step can be
 * posted or run later. The first constructor sets kind 0 and stores a TaskModal and a Consumer, so
 * run calls fetchReleaseInBackground. The second sets kind 1 and stores a Dialog and a Release, so
 * run calls onUpdateNowClicked.
 */
package com.velvevex.update;

import android.app.Activity;
import android.app.Dialog;

import app.ui.LayoutHelper;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

/// Detached task for AppUpdatePrompt.
public final class DialogTask implements Runnable {
    public final int kind;
    /**
     * This field holds a TaskModal when kind is 0 and a Dialog otherwise, and the casts in run
     * depend on that pairing.
     */
    public final Object dialog; // TaskModal or Dialog
	public final Activity activity;
	public final LayoutHelper listener;
	public final UpdateClient client;
	public final AppSettings settings;
	/**
	 * A Consumer for kind 0 and a Release for kind 1.
	 */
	public final Object extra;   // Consumer or Release

	public DialogTask(UpdateClient client, AppUpdatePrompt.TaskModal modal, Activity activity,
			LayoutHelper listener, AppSettings settings, Consumer callback) {
		this.kind = 0;
		this.client = client;
		this.dialog = modal;
		this.activity = activity;
		this.listener = listener;
		this.settings = settings;
		this.extra = callback;
    }

	public DialogTask(Dialog dialog, Activity activity, LayoutHelper listener,
			UpdateClient client, AppSettings settings, UpdateClient.Release release) {
		this.kind = 1;
		this.dialog = dialog;
		this.activity = activity;
		this.listener = listener;
		this.client = client;
		this.settings = settings;
		this.extra = release;
	}

    @SuppressWarnings("unchecked")
	@Override
	public void run() {
        // Any kind other than 0 goes to onUpdateNowClicked.
        switch (kind) {
            case 0: AppUpdatePrompt.fetchReleaseInBackground(client, (AppUpdatePrompt.TaskModal) dialog, activity, listener, settings, (Consumer) extra); break;
            default: AppUpdatePrompt.onUpdateNowClicked((Dialog) dialog, activity, listener, client, settings, (UpdateClient.Release) extra);
        }
    }
}
