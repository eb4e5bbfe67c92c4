package support;

import com.velvevex.App;
import com.velvevex.MainActivity;

import app.concurrent.AppExecutors;
import app.settings.FastOcrModeSetter;
import app.settings.OcrSettingsPanel;
import app.settings.SettingsPage;
import app.settings.ThemeModeApplier;

import java.util.function.IntConsumer;

/**
 * A selected index, chosen by kind: 0 the main tab (MainActivity), 2 the OCR mode of the
 * recognition panel (1 = fast), 3 the theme of the settings tab (SettingsPage.THEME_MODES order).
 */
public final class SelectionListener implements IntConsumer {
    public final int kind;
    public final Object target;

    public SelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(int index) {
        switch (kind) {
            case 0:
                ((MainActivity) target).selectTab(index);
                break;
            case 2: {
                OcrSettingsPanel panel = (OcrSettingsPanel) target;
                // Programmatic selection while restoring settings is not saved back.
                if (!panel.suppressSeekCallback) {
                    panel.updateAppSettings(new FastOcrModeSetter(index == 1));
                }
                break;
            }
            default: {
                SettingsPage page = (SettingsPage) target;
                AppExecutors.io.execute(new ThemeModeApplier(page, App.instance, SettingsPage.THEME_MODES[index], index));
                break;
            }
        }
    }
}
