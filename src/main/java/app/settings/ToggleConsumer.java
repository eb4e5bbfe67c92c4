/*
 * Takes the Boolean from a CachePage switch and queues an AppSettingApplyTask on the io executor:
 * toggleMode 0 leads to the persistent cache setting, and any other mode to the history settings.
 */
package app.settings;

import com.velvevex.App;

import app.concurrent.AppExecutors;

import java.util.function.Consumer;

public final class ToggleConsumer implements Consumer {
    public final int toggleMode;
    public final CachePage owner;

    public ToggleConsumer(CachePage owner, int toggleMode) {
        this.toggleMode = toggleMode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object v) {
        int mode = this.toggleMode;
        CachePage owner = this.owner;
        switch (mode) {
            case 0: {
                Boolean enabled = (Boolean)v;
                // A change that arrives while owner.updating is set is dropped, so nothing is
                // written during that time; with no App instance the change is dropped as well.
                if (owner.updating) {
                    break;
                }
                App app = App.instance;
                if (app == null) {
                    break;
                }
                AppExecutors.io.execute(new AppSettingApplyTask(app, enabled, 0));
                return;
            }
            default: {
                Boolean enabled = (Boolean)v;
                if (owner.updating) {
                    break;
                }
                App app = App.instance;
                if (app == null) {
                    break;
                }
                AppExecutors.io.execute(new AppSettingApplyTask(app, enabled, 1));
                return;
            }
        }
    }
}
