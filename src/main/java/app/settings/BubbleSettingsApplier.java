/*
 * Serves two roles, chosen by kind. Kinds 0 to 3 receive a switch's Boolean and, unless the page
 * is restoring, pass it to updateSettings wrapped in a SettingSetter. Higher kinds receive an
 * AppSettings and copy the page's current style, opacity or font scale into it. Those values are
 * read from the page when accept runs, not when the applier is built, so callers such as
 * SettingsSliderListener must set the page field first.
 */
package app.settings;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

public final class BubbleSettingsApplier implements Consumer {
    public final BubbleSettingsPage owner;
    public final int kind;

    public BubbleSettingsApplier(BubbleSettingsPage bubbleSettingsPage, int kind) {
        this.owner = bubbleSettingsPage;
        this.kind = kind;
    }

    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0:
                Boolean bool = (Boolean) object;
                // restoring is true while SettingsRestoreTask fills the controls, so restored
                // values are not written back.
                if (!owner.restoring) {
                    owner.updateSettings(new SettingSetter(bool, 5));
                    break;
                }
                break;
            case 1:
                Boolean bool2 = (Boolean) object;
                BubbleSettingsPage bubbleSettingsPage = owner;
                // The vertical text flag and the preview are updated even while restoring; only
                // the write to settings is skipped.
                bubbleSettingsPage.verticalText = bool2;
                bubbleSettingsPage.refreshPreview();
                if (!owner.restoring) {
                    owner.updateSettings(new SettingSetter(bool2, 4));
                    break;
                }
                break;
            case 2:
                Boolean bool6 = (Boolean) object;
                if (!owner.restoring) {
                    owner.updateSettings(new SettingSetter(bool6, 2));
                    break;
                }
                break;
            case 3:
                Boolean bool7 = (Boolean) object;
                if (!owner.restoring) {
                    owner.updateSettings(new SettingSetter(bool7, 3));
                    break;
                }
                break;
            // Kinds 4 and above cast the argument, so they must only be handed an AppSettings;
            // kind 6, as SettingsSliderListener uses it, falls to the default and writes the font
            // scale.
            case 4:
                ((AppSettings) object).setBubbleStyleMode(owner.bubbleStyle);
                break;
            case 5:
                ((AppSettings) object).setBubbleAlpha(owner.bubbleOpacity);
                break;
            default:
                ((AppSettings) object).setFontScale(owner.bubbleScale);
                break;
        }
    }
}
