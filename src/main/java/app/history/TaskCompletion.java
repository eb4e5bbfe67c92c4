package app.history;

import com.velvevex.App;

import app.concurrent.AppExecutors;
import app.settings.BubbleSettingsPage;
import app.settings.CachePage;
import app.settings.CacheTask;
import app.settings.FontAndBubbleApplier;
import app.settings.ModelSettingsPanel;
import app.settings.ModelRefreshTask;
import app.ui2.DispatchRunnable;

import java.util.function.BiConsumer;

/**
 * Runs when App start-up has finished and hands a page's loading to the io executor, chosen by
 * kind: 2 cache page counts, 3 model list, 4 provider fields, 5 settings summaries, 6 bubble and
 * ball settings. Like WhenCompleteHandler it runs on every completion; the loaders cope with
 * parts that start-up could not build.
 */
public final class TaskCompletion implements BiConsumer<Object, Throwable> {
    public final Object page;
    public final App app;
    public final int kind;

    public TaskCompletion(Object page, App app, int kind) {
        this.page = page;
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void accept(Object result, Throwable error) {
        Runnable task;
        switch (kind) {
            case 2:
                task = new CacheTask((CachePage) page, app, 0);
                break;
            case 3:
                task = new ModelRefreshTask((ModelSettingsPanel) page, app, 1);
                break;
            case 4:
                task = new DispatchRunnable(17, page, app);
                break;
            case 5:
                task = new DispatchRunnable(20, page, app);
                break;
            default:
                task = new FontAndBubbleApplier((BubbleSettingsPage) page, app, 2);
                break;
        }
        AppExecutors.io.execute(task);
    }
}
