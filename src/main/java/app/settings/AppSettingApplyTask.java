/*
 * Writes one boolean privacy setting, as queued on the io executor by ToggleConsumer: in mode 0
 * the persistent cache flag, in any other mode the history flags.
 */
package app.settings;

import com.velvevex.App;

import storage.SecureStorage;

public final class AppSettingApplyTask implements Runnable {
    public final int applyMode;
    public final App app;
    public final Boolean value;

    public AppSettingApplyTask(App app, Boolean value, int applyMode) {
        this.applyMode = applyMode;
        this.app = app;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (applyMode) {
            case 0: {
                App app = this.app;
                Boolean enabled = this.value;
                if (app.settings != null) {
                    app.settings.setPersistentCacheEnabled(enabled);
                }
                // The secure storage keeps its own copy of the flag and its own settings
                // reference, so both are updated alongside App.settings; each null holder is
                // skipped.
                if (app.secureStorage != null) {
                    SecureStorage storage = app.secureStorage;
                    storage.persistentCacheEnabled = enabled.booleanValue();
                    if (storage.settings != null) {
                        storage.settings.setPersistentCacheEnabled(enabled);
                    }
                }
                return;
            }
            default: {
                App app = this.app;
                Boolean enabled = this.value;
                if (app.settings == null) {
                    return;
                }
                // One switch drives both history saving and history thumbnails, so the two always
                // get the same value.
                app.settings.setSaveHistory(enabled);
                app.settings.setSaveHistoryThumbnail(enabled);
                return;
            }
        }
    }
}
