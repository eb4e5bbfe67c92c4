/*
 * Turns a selector's chosen index into the matching source language (typeIndex 0) or trigger mode
 * (any other typeIndex). It stores the value on the page, then queues HomeTask 6 or 7 on the io
 * executor to save it.
 */
package app.ui3;

import app.concurrent.AppExecutors;

import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;

import java.util.function.IntConsumer;

/**
 * 语言/触发模式选择事件转发。
 */
public final class SelectionListener implements IntConsumer {
    public final int typeIndex;
    public final HomePage home;

    public SelectionListener(HomePage home, int typeIndex) {
        this.typeIndex = typeIndex;
        this.home = home;
    }

    @Override
    public final void accept(int i) {
        switch (typeIndex) {
            case 0: {
                // Out-of-range indexes are ignored, so nothing is stored or queued.
                if (i < 0 || i >= HomePage.SOURCE_LANGS.length) return;
                home.sourceLang = HomePage.SOURCE_LANGS[i];
                AppExecutors.io.execute(new HomeTask(home, 6));
                break;
            }
            default: {
                if (i < 0 || i >= HomePage.TRIGGER_MODES.length) return;
                home.triggerMode = HomePage.TRIGGER_MODES[i];
                AppExecutors.io.execute(new HomeTask(home, 7));
                break;
            }
        }
    }
}
