/*
 * Maps slider and spinner positions from BubbleSettingsPage to setting values, choosing the
 * control by kind, and passes the writes to updateSettings. Style and ball size changes are
 * dropped entirely while restoring. Font scale, opacity and ball alpha still update their labels,
 * and the first two also update the page field and preview, with only the write skipped.
 */
package app.settings;

import com.velvevex.R;
import com.velvevex.core.BubbleStyleMode;

import java.util.function.IntConsumer;

public final class SettingsSliderListener implements IntConsumer {
    public final BubbleSettingsPage owner;
    public final int kind;

    public SettingsSliderListener(BubbleSettingsPage bubbleSettingsPage, int kind) {
        this.owner = bubbleSettingsPage;
        this.kind = kind;
    }

    @Override
    public final void accept(int n) {
        int n2;
        // Each slider maps progress to a value by a fixed offset; updates are skipped while
        // restoring is true.
        switch (kind) {
            case 0:
                if (owner.restoring) {
                    return;
                }
                BubbleSettingsPage bubbleSettingsPage = owner;
                // Index 1 is CREAM_CARD, 2 is OUTLINE_TEXT and any other index is COVER, matching
                // SettingsRestoreTask.
                bubbleSettingsPage.bubbleStyle = n == 1 ? BubbleStyleMode.CREAM_CARD : (n == 2 ? BubbleStyleMode.OUTLINE_TEXT : BubbleStyleMode.COVER);
                bubbleSettingsPage.refreshPreview();
                owner.updateSettings(new BubbleSettingsApplier( owner, 4));
                break;
            case 1:
                // Seek bar progress is offset from the minimum percentage
                n2 = n + 80;
                owner.fontScaleLabel.setText(owner.uiBuilder.context.getString(R.string.settings_font_scale, n2));
                // Progress 20 becomes 100% and a scale of 1.0. The field is set before
                // updateSettings because BubbleSettingsApplier reads it when it runs.
                owner.bubbleScale = n2 / 100.0f;
                owner.refreshPreview();
                if (!owner.restoring) {
                    owner.updateSettings(new BubbleSettingsApplier(owner, 6));
                    break;
                }
                break;
            case 2:
                // Progress 35 becomes 85% and an opacity of 0.85.
                n2 = n + 50;
                owner.opacityLabel.setText(owner.uiBuilder.context.getString(R.string.settings_bg_opacity, n2));
                owner.bubbleOpacity = n2 / 100.0f;
                owner.refreshPreview();
                if (!owner.restoring) {
                    owner.updateSettings(new BubbleSettingsApplier(owner, 5));
                    break;
                }
                break;
            case 3:
                if (owner.restoring) {
                    return;
                }
                // Clamped so an out-of-range index cannot overrun BALL_SIZES_DP; the applier receives
                // the chosen entry.
                owner.updateSettings(new BallSizeApplier(BubbleSettingsPage.BALL_SIZES_DP[Math.max(0, Math.min(2, n))], 1));
                break;
            default:
                // Progress 30 becomes 60% and an alpha of 0.6, which BallAlphaApplier keeps as its
                // own copy.
                n2 = n + 30;
                owner.ballIdleAlphaLabel.setText(owner.uiBuilder.context.getString(R.string.settings_ball_idle_alpha, n2));
                float ballIdleAlpha = n2 / 100.0f;
                if (owner.restoring) {
                    return;
                }
                owner.updateSettings(new BallAlphaApplier(ballIdleAlpha));
                break;
        }
    }
}
