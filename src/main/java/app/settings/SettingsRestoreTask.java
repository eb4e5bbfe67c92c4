/*
 * Copies a snapshot of bubble and ball settings onto a BubbleSettingsPage and its controls,
 * returning early if the page is no longer active. The restoring flag stays raised for the whole
 * copy, so listeners that fire from these control changes skip writing settings back. The flag is
 * cleared before a single refreshPreview at the end.
 */
package app.settings;

import android.graphics.Typeface;
import android.widget.TextView;

import com.velvevex.R;
import com.velvevex.core.BubbleStyleMode;

public final class SettingsRestoreTask implements Runnable {
    public final BubbleSettingsPage owner;
    public final BubbleStyleMode bubbleStyle;
    public final float fontScale;
    public final float bubbleAlpha;
    public final boolean verticalText;
    public final String fontName;
    public final Typeface typeface;
    public final boolean translateSfx;
    public final int ballSizeDp;
    public final float ballAlpha;
    public final boolean ballAutoEdgeHide;
    public final boolean ballExpressionAnim;

    public SettingsRestoreTask(BubbleSettingsPage bubbleSettingsPage, BubbleStyleMode bubbleStyleMode, float f, float f2, boolean bl, String string, Typeface typeface, boolean bl2, int n, float f3, boolean bl3, boolean bl4) {
        this.owner = bubbleSettingsPage;
        this.bubbleStyle = bubbleStyleMode;
        this.fontScale = f;
        this.bubbleAlpha = f2;
        this.verticalText = bl;
        this.fontName = string;
        this.typeface = typeface;
        this.translateSfx = bl2;
        this.ballSizeDp = n;
        this.ballAlpha = f3;
        this.ballAutoEdgeHide = bl3;
        this.ballExpressionAnim = bl4;
    }

    @Override
    public final void run() {
        if (!owner.active) {
            return;
        }
        owner.restoring = true;
        BubbleStyleMode bubbleStyleMode = bubbleStyle;
        owner.bubbleStyle = bubbleStyleMode;
        owner.bubbleScale = this.fontScale;
        owner.bubbleOpacity = this.bubbleAlpha;
        owner.verticalText = this.verticalText;
        owner.fontName = this.fontName;
        owner.previewTypeface = this.typeface;
        // This is the inverse of SettingsSliderListener kind 0: CREAM_CARD is index 1,
        // OUTLINE_TEXT is 2 and anything else is 0.
        int n = bubbleStyleMode == BubbleStyleMode.CREAM_CARD ? 1 : bubbleStyleMode == BubbleStyleMode.OUTLINE_TEXT ? 2 : 0;
        owner.bubbleStyleSpinner.selectIndex(n, false, false);
        // Progress is the percentage minus 80, clamped to 0..50; a scale of 1.0 gives progress 20,
        // which the slider listener turns back into 100%.
        owner.fontScaleSeekBar.setProgress(Math.max(0, Math.min(50, Math.round(this.fontScale * 100.0f) - 80)));
        // Same scheme with an offset of 50, so alpha 0.85 gives progress 35.
        owner.opacitySeekBar.setProgress(Math.max(0, Math.min(50, Math.round(this.bubbleAlpha * 100.0f) - 50)));
        owner.verticalTextSwitch.setChecked(this.verticalText);
        owner.translateSfxSwitch.setChecked(this.translateSfx);
        TextView textView = owner.fontNameLabel;
        if (textView != null) {
            textView.setText("lxgw_wenkai".equals(owner.fontName) ? R.string.settings_font_lxgw : R.string.settings_font_system);
        }
        int n2 = 1;
        // Sizes up to 42 dp pick index 0, 52 dp or more pick index 2, and anything between, such
        // as 48, picks index 1.
        if (this.ballSizeDp <= 42) {
            n2 = 0;
        } else if (this.ballSizeDp >= 52) {
            n2 = 2;
        }
        owner.ballSizeSpinner.selectIndex(n2, false, false);
        // Offset 30, clamped to 0..70, so alpha 0.6 gives progress 30.
        owner.ballIdleAlphaSeekBar.setProgress(Math.max(0, Math.min(70, Math.round(this.ballAlpha * 100.0f) - 30)));
        owner.ballAutoHideSwitch.setChecked(this.ballAutoEdgeHide);
        owner.ballAnimSwitch.setChecked(this.ballExpressionAnim);
        owner.restoring = false;
        owner.refreshPreview();
    }
}
