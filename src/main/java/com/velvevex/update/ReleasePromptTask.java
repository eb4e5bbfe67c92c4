/*
 * Carries a TaskModal, the forced flag and a Release through the download stages of
 * AppUpdatePrompt. The seven-argument constructor sets kind 0, which runs runDownloadTask. With
 * the eight-argument constructor, kind 1 runs onDownloadFinished and any other value runs
 * onDownloadFailed. All three handlers take the same arguments in the same order, so one set of
 * captured fields serves every stage.
 */
package com.velvevex.update;

import android.app.Activity;

import app.ui.LayoutHelper;

import com.velvevex.data.AppSettings;

/// Detached task for AppUpdatePrompt.
public final class ReleasePromptTask implements Runnable {
    public final int kind;
	public final AppUpdatePrompt.TaskModal modal;
	public final Activity activity;
	/**
	 * This class only passes the flag on to the handler that run selects; it never reads it.
	 */
	public final boolean forced;
	public final LayoutHelper listener;
	public final UpdateClient client;
	public final AppSettings settings;
	public final UpdateClient.Release release;
    public ReleasePromptTask(
        AppUpdatePrompt.TaskModal task, Activity activity, boolean forced, LayoutHelper helper,
        UpdateClient client, AppSettings settings, UpdateClient.Release release)
    {
        this.kind = 0;
        this.client = client;
        this.release = release;
        this.activity = activity;
        this.modal = task;
        this.forced = forced;
        this.listener = helper;
        this.settings = settings;
    }
    public ReleasePromptTask(
        AppUpdatePrompt.TaskModal task, Activity activity, boolean forced, LayoutHelper helper,
        UpdateClient client, AppSettings settings, UpdateClient.Release release, int kind) {

        this.kind = kind;
        this.modal = task;
        this.activity = activity;
        this.forced = forced;
        this.listener = helper;
        this.client = client;
        this.settings = settings;
        this.release = release;
    }

    @Override
	public void run() {
        // A negative kind, or any kind of 2 or more, reaches onDownloadFailed.
        switch (kind) {
            case 0: AppUpdatePrompt.runDownloadTask(modal, activity, forced, listener, client, settings, release); break;
            case 1: AppUpdatePrompt.onDownloadFinished(modal, activity, forced, listener, client, settings, release); break;
            default: AppUpdatePrompt.onDownloadFailed(modal, activity, forced, listener, client, settings, release);
        }
    }
}
