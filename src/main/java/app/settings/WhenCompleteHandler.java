/*
 * Completion callback that ignores both result and error; on every completion it queues a
 * UiUpdateRunnable for the owner page (numbered 2) on the background executor.
 */
package app.settings;

import com.velvevex.App;

import app.concurrent.AppExecutors;
import app.ui3.UiUpdateRunnable;

import java.util.function.BiConsumer;

public final class WhenCompleteHandler implements BiConsumer {
    public final OcrSettingsPanel owner;
    public final App app;
    public final boolean flag;

    public WhenCompleteHandler(OcrSettingsPanel owner, App app, boolean flag) {
        this.owner = owner;
        this.app = app;
        this.flag = flag;
    }

    @Override
    public final void accept(Object value, Object error) {
        AppExecutors.io.execute(new UiUpdateRunnable(owner, app, flag, 2));
    }
}
