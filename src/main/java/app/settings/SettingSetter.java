/*
 * Settings update that writes one captured Boolean into AppSettings, with kind choosing which
 * setter receives it.
 */
package app.settings;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

public final class SettingSetter implements Consumer {
    public final int kind;
    public final Boolean value;

    public SettingSetter(Boolean value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0: ((AppSettings) object).setSmartVisibilityEnabled(value); break;
            case 1: ((AppSettings) object).setIgnoreSystemBars(value); break;
            case 2: ((AppSettings) object).setTranslateSfx(value); break;
            case 3: ((AppSettings) object).setBallAutoEdgeHide(value); break;
            case 4: ((AppSettings) object).setVerticalRenderEnabled(value); break;
            // Any kind outside 0 to 4 lands here, including negative numbers, so only kind 5 or
            // higher is meant for this setter.
            default: ((AppSettings) object).setBallExpressionAnim(value); break;
        }
    }
}
