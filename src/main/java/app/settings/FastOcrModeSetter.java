/*
 * Settings update that sets fast OCR mode to the value captured at construction when applied to an
 * AppSettings.
 */
package app.settings;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

public final class FastOcrModeSetter implements Consumer {
    public final boolean enabled;

    public FastOcrModeSetter(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void accept(Object settings) {
        ((AppSettings) settings).setFastOcrMode(enabled);
    }
}
