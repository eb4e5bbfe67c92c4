/*
 * Settings update that stores the auto-stable delay (ms) chosen on the recognition page's slider
 * when applied to an AppSettings.
 */
package app.settings;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

public final class AutoStableTask implements Consumer {
    public final int delayMs;

    public AutoStableTask(int delayMs, int kind) {
        this.delayMs = delayMs;
    }

    @Override
    public final void accept(Object settings) {
        ((AppSettings) settings).setAutoStableMs(delayMs);
    }
}
