/*
 * Settings update that stores the floating ball size (dp, one of BubbleSettingsPage.BALL_SIZES_DP)
 * when applied to an AppSettings.
 */
package app.settings;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

public final class BallSizeApplier implements Consumer {
    public final int sizeDp;

    public BallSizeApplier(int sizeDp, int kind) {
        this.sizeDp = sizeDp;
    }

    @Override
    public final void accept(Object settings) {
        ((AppSettings) settings).setBallSizeDp(sizeDp);
    }
}
