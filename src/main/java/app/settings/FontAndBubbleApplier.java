/*
 * Runs a settings job for BubbleSettingsPage, chosen by kind, then posts a UI task carrying the
 * results back through AppExecutors.runOnMain. SettingsScrollAction submits the kind 1 job to
 * AppExecutors.io. The page and app are fixed at construction and only read. Typefaces are built
 * here with BubbleSettingsPage.createFontTypeface and the model manager, so the main-thread tasks
 * (DispatchRunnable 21, SettingsRestoreTask) only have to apply a ready Typeface.
 */
package app.settings;

import android.graphics.Typeface;

import com.velvevex.App;
import com.velvevex.core.BubbleStyleMode;

import app.concurrent.AppExecutors;
import app.ui2.DispatchRunnable;
import app.ui3.UiUpdateRunnable;

import java.io.File;

/**
 * Kinds: 0 saves and loads the chosen font, 1 checks for a font file, and any other kind reads
 * every bubble and ball setting. Each result is handed back through AppExecutors.runOnMain.
 */
public final class FontAndBubbleApplier implements Runnable {
    public final int kind;
    public final BubbleSettingsPage page;
    public final App app;

    public FontAndBubbleApplier(BubbleSettingsPage page, App app, int kind) {
        this.kind = kind;
        this.page = page;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BubbleSettingsPage page = this.page;
                App a = this.app;
                // The font id is saved only when settings exist, but the typeface is still built
                // and posted, so the page shows the chosen font even if saving was skipped.
                if (a != null && a.settings != null) {
                    a.settings.setFontId(page.fontName);
                }
                // app may be null here, in which case null is passed as the model manager.
                Typeface faceToApply = BubbleSettingsPage.createFontTypeface(a != null ? a.modelManager : null, page.fontName);
                AppExecutors.runOnMain(new DispatchRunnable(21, page, faceToApply));
                break;
            }
            case 1: {
                BubbleSettingsPage self = this.page;
                App a = this.app;
                // A missing app, a missing model manager or a null file all give false; a path
                // that exists but is not a plain file also gives false, because isFile is
                // required.
                File f = a != null && a.modelManager != null ? a.modelManager.getFontFile() : null;
                boolean hasFontFile = f != null && f.isFile();
                AppExecutors.runOnMain(new UiUpdateRunnable(self, hasFontFile, a, 3));
                break;
            }
            default: {
                BubbleSettingsPage page = this.page;
                App app = this.app;
                // This branch reads app.settings without a null check on app, so it needs a
                // non-null app.
                com.velvevex.data.AppSettings s = app.settings;
                BubbleStyleMode bubbleStyle;
                float fontScale;
                float alpha;
                boolean vertical;
                boolean sfx;
                String fontId;
                int ballSize;
                float bAlpha;
                boolean edgeHide;
                boolean anim;

                // With no settings object nothing is posted, so the page keeps the values it
                // already shows.
                if (s != null) {
                    bubbleStyle = s.getBubbleStyleMode();
                    fontScale = s.getFontScale();
                    alpha = s.getBubbleAlpha();
                    vertical = s.isVerticalRenderEnabled();
                    sfx = s.isTranslateSfx();
                    fontId = s.getFontId();
                    ballSize = s.getBallSizeDp();
                    bAlpha = s.getBallIdleAlpha();
                    edgeHide = s.isBallAutoEdgeHide();
                    anim = s.isBallExpressionAnim();
                    // The typeface is built on this thread from the stored font id, so the restore
                    // task only has to apply it.
                    Typeface __faceToApply = BubbleSettingsPage.createFontTypeface(app.modelManager, fontId);
                    AppExecutors.runOnMain(new SettingsRestoreTask(page, bubbleStyle, fontScale, alpha, vertical, fontId, __faceToApply, sfx, ballSize, bAlpha, edgeHide, anim));

                }
                break;
            }
        }
    }
}
