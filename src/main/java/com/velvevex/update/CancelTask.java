package com.velvevex.update;

import android.app.Activity;

/// Either cancels a task modal or runs AppUpdatePrompt.installIfPermitted for an activity.
public final class CancelTask implements Runnable {
    public final int kind;
    /**
     * The target must be a TaskModal for kind 0 and an Activity otherwise, since run casts it.
     */
    public final Object target;

    public CancelTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: ((AppUpdatePrompt.TaskModal) target).cancel(); break;
            default: AppUpdatePrompt.installIfPermitted((Activity) target);
        }
    }
}
