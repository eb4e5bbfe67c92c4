/*
 * Drives the running TranslateService's overlay through ServiceRig. The rig shows frames built
 * from text and position triples, taps and drags the ball, opens radial items and sends service
 * commands. Settings changes are applied only by sending ACTION_RELOAD_SETTINGS, and the effects
 * are waited for with AppRig.await or looper idling because they land asynchronously. The tests
 * cover how bubbles are drawn and laid out for each style, inspect mode with its card actions, and
 * ball docking, hiding and the radial menu.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.WindowManager;

import com.velvevex.AppRig;
import com.velvevex.R;
import com.velvevex.core.BubbleStyleMode;
import com.velvevex.core.PipelineState;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TriggerMode;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.ServiceRig;
import com.velvevex.service.TranslateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.ChatCompletionsServer;

/** The overlay of the running service: bubbles in each style and direction, the inspect card. */
@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {

    /**
     * Starts the service, shows a frame, and taps the ball to run a manual translation, then waits
     * for SHOWING. The extra 400 ms of idle time lets work posted after that state change run
     * before callers read the overlay.
     */
    private static TranslateService translated(ServiceRig rig, Object... text) throws Exception {
        TranslateService svc = rig.start();
        ServiceRig.show(rig.frame(text));
        rig.tapBall();
        AppRig.await("bubbles", () -> svc.pipeline.getState() == PipelineState.SHOWING);
        ServiceRig.idleFor(400);
        return svc;
    }

    /** Share of drawn (not transparent) pixels inside r. */
    private static float drawn(Bitmap b, RectF r) {
        // Samples every second pixel in both directions and skips a one-pixel margin on each side.
        // For a rect spanning 10 to 150 the x samples are 11, 13 up to 147, which is 69 columns. A
        // rect too small for any sample gives 0/0, which is NaN.
        int on = 0;
        int all = 0;
        for (int y = (int) r.top + 1; y < r.bottom - 1; y += 2) {
            for (int x = (int) r.left + 1; x < r.right - 1; x += 2) {
                all++;
                // The bitmap starts fully transparent, so any nonzero ARGB value counts as drawn.
                if (b.getPixel(x, y) != 0) on++;
            }
        }
        return on / (float) all;
    }

    @Test
    public void bubblesAreDrawnAtTheirBoxesInEachStyleHorizontalAndVertical() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            // Arguments come as text, x, y triples. "Hello there" at (20, 60) is bubble 1, and the
            // three short words stacked at x = 200 are expected to form the tall bubble 2.
            TranslateService svc = translated(rig, "Hello there", 20, 60, "ONE", 200, 200, "TWO", 200, 245, "SIX", 200, 290);
            BubbleOverlayView view = svc.overlayManager.bubbleView;
            // The across bubble must have a horizontal layout and the down bubble a vertical one
            // before the styles are compared.
            BubbleOverlayView.RenderedBubble across = view.bubbles.get(1);
            BubbleOverlayView.RenderedBubble down = view.bubbles.get(2);
            assertNotNull(across.textLayout);
            assertNotNull(down.verticalLayout);
            // This area lies below bubble 1 and left of the stacked words, so every style must
            // leave it untouched.
            RectF empty = new RectF(10, 120, 150, 400);
            // Coverage per style is kept by ordinal so card and outline styles can be compared
            // after the loop.
            float[] cover = new float[BubbleStyleMode.values().length];
            for (BubbleStyleMode mode : BubbleStyleMode.values()) {
                svc.settings.setBubbleStyleMode(mode);
                rig.command(TranslateService.ACTION_RELOAD_SETTINGS);
                // The reload is handled asynchronously, so the loop waits until the view's style
                // reports the new mode before drawing.
                AppRig.await(mode + " applied", () -> view.bubbleStyle.mode == mode);
                // A fresh transparent bitmap the size of the view, so only the overlay's own
                // pixels are counted.
                Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(b));
                float a = drawn(b, view.bubbles.get(1).bounds);
                float d = drawn(b, view.bubbles.get(2).bounds);
                cover[mode.ordinal()] = a;
                assertTrue(mode + " across " + a, a > 0.05f);
                assertTrue(mode + " down " + d, d > 0.05f);
                // The tolerance of zero means a single drawn sample in the empty area fails the
                // style.
                assertEquals(mode + " outside the bubbles", 0f, drawn(b, empty), 0f);
            }
            // Card styles cover their box, outlined text only draws the letters.
            assertTrue(cover[BubbleStyleMode.COVER.ordinal()] > 0.8f);
            assertTrue(cover[BubbleStyleMode.CREAM_CARD.ordinal()] > 0.8f);
            assertTrue(cover[BubbleStyleMode.OUTLINE_TEXT.ordinal()] < 0.6f);

            // Vertical text off: the tall bubble is laid out across.
            svc.settings.setVerticalRenderEnabled(false);
            rig.command(TranslateService.ACTION_RELOAD_SETTINGS);
            // With vertical rendering off, the tall bubble gets a horizontal layout, and its
            // vertical layout is cleared.
            AppRig.await("vertical off", () -> view.bubbles.get(2).textLayout != null);
            assertNull(view.bubbles.get(2).verticalLayout);

            // The font picked in the bubble settings reaches the overlay (a font of Robolectric's
            // native graphics stands in for the downloaded one).
            File fontFile = new File(rig.app.modelManager.getModelsDir(), ModelManifest.FILE_FONT_LXGW_WENKAI);
            // The models folder may not exist yet, and Files.copy needs the parent directory.
            fontFile.getParentFile().mkdirs();
            try (InputStream font = getClass().getResourceAsStream("/fonts/DroidSansMono.ttf")) {
                // REPLACE_EXISTING keeps the copy from failing if a file is already present under
                // the manifest's font name.
                Files.copy(font, fontFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            svc.settings.setFontId("lxgw_wenkai");
            rig.command(TranslateService.ACTION_RELOAD_SETTINGS);
            AppRig.await("font", () -> view.bubbleStyle.typeface != null);
            // The paint must hold the very Typeface instance the style loaded, not an equal or
            // default one.
            assertSame(view.bubbleStyle.typeface, view.textPaint.getTypeface());
        }
    }

    @Test
    public void doubleTapInspects_bubbleTapOpensCard_copyAndRetranslate() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            TranslateService svc = translated(rig, "Hello there", 20, 60, "Good night", 20, 300);
            OverlayManager om = svc.overlayManager;
            // A stale translation in the cache is what the next capture shows.
            TranslatedBubble first = om.bubbleView.bubbles.get(1).bubble;
            // The cache entry is keyed on the bubble's phash, the language, the model name and the
            // source text, so the next capture of the same frame hits it instead of the server.
            svc.translationPipeline.translationCache.put(first.phash, SourceLang.EN, "standin-chat", first.sourceText, "old text");
            rig.command(TranslateService.ACTION_TRANSLATE_NOW);
            // Bubbles stream in before the result ends the request: wait for both.
            AppRig.await("stale", () -> svc.pipeline.getState() == PipelineState.SHOWING
                    && "old text".equals(om.bubbleView.bubbles.get(1).bubble.translatedText));
            // Only the first translation reached the server, which shows the translate-now pass
            // was answered from the cache.
            assertEquals(1, rig.chat.requestedIds().size());

            ServiceRig.tap(om.ballView, 20, 20);
            // Two quick taps on the ball make a double tap, which switches to INSPECT.
            ServiceRig.tap(om.ballView, 20, 20);
            ServiceRig.idle();
            assertEquals(PipelineState.INSPECT, svc.pipeline.getState());
            // In inspect mode the touch-blocking flag is cleared, so the bubble view receives the
            // tap that follows.
            assertEquals(0, om.overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            RectF bounds = om.bubbleView.bubbles.get(1).bounds;
            // A tap at a bubble's centre opens the card for that bubble, showing its cached
            // translation.
            ServiceRig.tap(om.bubbleView, bounds.centerX(), bounds.centerY());
            ServiceRig.idle();
            assertTrue(om.indicatorView.isAttachedToWindow());
            assertEquals("old text", om.indicatorView.translatedText.getText().toString());

            AppRig.find(om.indicatorView, svc.getString(R.string.copy)).performClick();
            ClipboardManager clipboard = (ClipboardManager) svc.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copy puts the shown translation on the system clipboard and confirms it with a
            // toast.
            assertEquals("old text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(svc.getString(R.string.copied), om.toastView.messageView.getText().toString());

            AppRig.find(om.indicatorView, svc.getString(R.string.history_retranslate)).performClick();
            // The expected text is computed with the server's own translate function, so it
            // matches whatever the server returns.
            String fresh = ChatCompletionsServer.translate("Hello there");
            AppRig.await("re-translated", () -> fresh.equals(om.bubbleView.bubbles.get(1).bubble.translatedText));
            // The second request carried only bubble 1's id, so retranslate sends just that
            // bubble.
            assertEquals(java.util.List.of(1), rig.chat.requestedIds().get(1));

            AppRig.find(om.indicatorView, svc.getString(R.string.close)).performClick();
            ServiceRig.idle();
            assertFalse(om.indicatorView.isAttachedToWindow());
            assertEquals(PipelineState.SHOWING, svc.pipeline.getState());
            // Closing the card returns to SHOWING and sets FLAG_NOT_TOUCHABLE again, so touches
            // pass through the overlay.
            assertTrue((om.overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

            // In inspect again, a tap beside the bubbles ends it too.
            ServiceRig.tap(om.ballView, 20, 20);
            ServiceRig.tap(om.ballView, 20, 20);
            ServiceRig.idle();
            assertEquals(PipelineState.INSPECT, svc.pipeline.getState());
            // The point (300, 450) is outside both bubbles, and tapping there leaves inspect mode
            // without opening a card.
            ServiceRig.tap(om.bubbleView, 300, 450);
            ServiceRig.idle();
            assertEquals(PipelineState.SHOWING, svc.pipeline.getState());
            assertFalse(om.bubbleView.inspectMode);
        }
    }

    @Test
    public void ballDragSnapsToAnEdgeAndIsSaved_radialItemsAct() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            TranslateService svc = rig.start();
            OverlayManager om = svc.overlayManager;
            // A fresh service starts with the ball docked on the right edge.
            assertTrue(om.dockedRight);
            rig.dragBall(120, 200, 60, 220);
            rig.dropBall(60, 220);
            // Idle time for the snap after the drop to finish before positions are checked.
            ServiceRig.idleFor(1500);
            assertFalse(om.dockedRight);
            assertFalse(svc.settings.isBallDockedRight());
            // Dropped near the left, the ball snaps to an 8 dp margin, and the side and position
            // are written to settings.
            assertEquals(om.dpToPx(8), svc.settings.getBallLastX());
            assertEquals(svc.settings.getBallLastX(), om.ballX);
            assertEquals(svc.settings.getBallLastY(), om.ballY);
            // Left alone, it hides behind the edge but for 45 %; a touch brings it back.
            ServiceRig.idleFor(4000);
            int size = om.ballView.getTotalSizePx();
            // After 4 s idle the ball slides off-screen, leaving 45 % of its size showing. For a
            // 100 px ball, round(45) = 45, so ballX = -(100 - 45) = -55.
            assertEquals(-(size - Math.round(size * 0.45f)), om.ballX);
            ServiceRig.touch(om.ballView, android.view.MotionEvent.ACTION_DOWN, 20, 20);
            // A down followed by a cancel counts as a touch without a drag, and brings the ball
            // back to the 8 dp margin.
            ServiceRig.touch(om.ballView, android.view.MotionEvent.ACTION_CANCEL, 20, 20);
            ServiceRig.idleFor(1500);
            assertEquals(om.dpToPx(8), om.ballX);

            // Source language item: EN is followed by automatic detection.
            rig.radial(1);
            // Radial item 1 cycles the source language, and EN is followed by AUTO.
            assertEquals(SourceLang.AUTO, svc.settings.getSourceLang());
            assertEquals(svc.getString(R.string.lang_auto_full), om.toastView.messageView.getText().toString());
            // Open app item.
            rig.radial(4);
            android.content.Intent open = org.robolectric.Shadows.shadowOf(svc.getApplication()).getNextStartedActivity();
            assertEquals(com.velvevex.MainActivity.class.getName(), open.getComponent().getClassName());
            // Pause, then "again": the pause ends and the screen is translated.
            svc.settings.setSourceLang(SourceLang.EN);
            rig.radial(3);
            // Pause sets pausedUntil to a time in the future.
            assertTrue(svc.pipeline.pausedUntil > System.currentTimeMillis());
            ServiceRig.show(rig.frame("Hello there", 20, 200));
            rig.radial(2);
            // "Again" clears the pause to 0 and starts a translation, and exactly one chat request
            // follows.
            assertEquals(0L, svc.pipeline.pausedUntil);
            AppRig.await("again", () -> svc.pipeline.getState() == PipelineState.SHOWING);
            assertEquals(1, rig.chat.requestedIds().size());
            // Auto item: manual becomes auto.
            rig.radial(0);
            // Radial item 0 switches manual-only mode to HYBRID.
            assertEquals(TriggerMode.HYBRID, svc.settings.getTriggerMode());
        }
    }
}
