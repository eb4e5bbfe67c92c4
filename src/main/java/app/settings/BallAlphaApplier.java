/*
 * Writes a ball idle alpha, fixed when the applier is built, into the AppSettings passed to
 * accept.
 */
package app.settings;

import com.velvevex.data.AppSettings;

import java.util.function.Consumer;

public final class BallAlphaApplier implements Consumer {
    public final float ballAlpha;

    public BallAlphaApplier(float ballAlpha) {
        this.ballAlpha = ballAlpha;
    }

    @Override
    public final void accept(Object object) {
        ((AppSettings) object).setBallIdleAlpha(ballAlpha);
    }
}
