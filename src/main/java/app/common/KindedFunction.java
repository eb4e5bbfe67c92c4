package app.common;

import app.settings.OcrSettingsPanel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Function;

/**
 * The app's kinded map-value factory, used with computeIfAbsent: kind 4 gives a new ArrayDeque,
 * kind 6 a new ArrayList; the key is not read. Kinds 2 and 3 are the sort keys of the recognition
 * page's app list (OcrSettingsPanel.ProviderDraft): whitelisted apps first (false sorts before
 * true), then by label ignoring case.
 */
public final class KindedFunction implements Function {
    public final int kind;

    public KindedFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object key) {
        switch (kind) {
            case 2:
                return !((OcrSettingsPanel.ProviderDraft) key).enabled;
            case 3:
                return ((OcrSettingsPanel.ProviderDraft) key).model.toLowerCase(Locale.ROOT);
            case 4:
                return new ArrayDeque<>();
            case 6:
                return new ArrayList<>();
            default:
                throw new IllegalStateException("Unknown kind " + kind);
        }
    }
}
