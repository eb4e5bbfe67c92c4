/*
 * Handles a dialog button press by forwarding it to AppUpdatePrompt, along with the activity,
 * helper, client, settings and release captured at construction. Kind 0 calls installAndShow and
 * any other value calls retryDownload. The boolean from that call is returned unchanged to the
 * dialog helper.
 */
package com.velvevex.update;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import app.ui.DialogHelper;
import app.ui.LayoutHelper;

import com.velvevex.data.AppSettings;

/// Detached listener for AppUpdatePrompt.
public final class PromptButtonListener implements DialogHelper.ActionListener {
    public final int kind;
    public final Activity activity;
    public final LayoutHelper listener;
    public final UpdateClient client;
    public final AppSettings settings;
    public final UpdateClient.Release release;

    public PromptButtonListener(Activity activity, 
        LayoutHelper listener, UpdateClient client
        , AppSettings settings, UpdateClient.Release release, int kind) 
    {
        this.kind = kind;
        this.activity = activity;
        this.listener = listener;
        this.client = client;
        this.settings = settings;
        this.release = release;
    }

    @Override
    public boolean onAction(Dialog dialog, TextView button) {
        // Only 0 is handled on its own, so every other kind the caller passes leads to a retry.
        switch (kind) {
            case 0: return AppUpdatePrompt.installAndShow(activity, listener, client, settings, release, dialog, button);
            default: return AppUpdatePrompt.retryDownload(activity, listener, client, settings, release, dialog, button);
        }
    }
}
