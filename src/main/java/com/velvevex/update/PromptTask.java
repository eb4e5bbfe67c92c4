/*
 * Delays one of three AppUpdatePrompt entry points, with a fixed set of arguments, until run is
 * called. The five-argument constructor always sets kind 2, so run calls startManualCheck. The
 * six-argument constructor takes the kind from its caller: 0 calls fetchLaunchRelease, 1 calls
 * checkManuallyAndNotify, and any other value calls startManualCheck.
 */
package com.velvevex.update;

import android.app.Activity;

import app.ui.LayoutHelper;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

/// Detached task for AppUpdatePrompt.
public final class PromptTask implements Runnable {
    public final int kind;
	public final Activity activity;
	public final UpdateClient client;
	public final LayoutHelper helper;
	public final AppSettings settings;
	/**
	 * A raw Consumer, passed unchanged to whichever method run selects; this class never calls it.
	 */
	public final Consumer callback;

	public PromptTask(Activity activity, LayoutHelper helper, UpdateClient client,
			AppSettings settings, Consumer callback) {
		this.kind = 2;
        this.activity = activity;
		this.helper = helper;
		this.client = client;
		this.settings = settings;
		this.callback = callback;
	}

	public PromptTask(Activity activity, LayoutHelper helper, UpdateClient client,
			AppSettings settings, Consumer callback, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.helper = helper;
		this.client = client;
		this.settings = settings;
		this.callback = callback;
	}

	@Override
	public void run() {
        switch (kind) {
			case 0: AppUpdatePrompt.fetchLaunchRelease(activity, helper, client, settings, callback); break;
			case 1: AppUpdatePrompt.checkManuallyAndNotify(activity, helper, client, settings, callback); break;
			default: AppUpdatePrompt.startManualCheck(activity, helper, client, settings, callback);
        }
    }
}
