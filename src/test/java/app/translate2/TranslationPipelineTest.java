/*
 * Runs captured frames through the started TranslateService and checks what reaches the overlay,
 * the chat server and the history database. Each test builds a ServiceRig in manual-only mode and
 * shows a frame drawn from text and position pairs. It then starts a translation by tapping the
 * ball, sending a command or picking a radial item, and lets AppRig.await run the main looper
 * until the pipeline reports SHOWING, ERROR or IDLE. Bubbles are read back from the overlay's
 * bubble view, requests from the ids the chat server received, and history from the DAO on the io
 * executor.
 */
package app.translate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.overlay.BubbleOverlayView;
import app.overlay.OverlayManager;

import com.velvevex.MainActivity;
import com.velvevex.AppRig;
import com.velvevex.R;
import com.velvevex.core.PipelineState;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TriggerMode;
import com.velvevex.data.HistoryPageWithBubbles;
import com.velvevex.data.MangaDao;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.ServiceRig;
import com.velvevex.service.TranslateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatCompletionsServer;

/**
 * A captured frame through the running service: detection and reading (the tesseract stand-in,
 * or the tiny ONNX detector and manga-ocr for Japanese), reading order, the chat stand-in,
 * bubbles at their boxes; no-text and provider-error toasts; the translation cache and the
 * history save.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationPipelineTest {

    /**
     * Counts saved history pages on the io executor; a failure becomes an AssertionError so the
     * call fits inside an await condition, which cannot throw checked exceptions.
     */
    private static int pages(MangaDao dao) {
        try {
            return AppRig.onIo(dao::countHistoryPages);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lists the bubbles in the iteration order of the overlay's map; the index checks below rely
     * on that order following reading order.
     */
    private static List<TranslatedBubble> shown(TranslateService svc) {
        List<TranslatedBubble> out = new ArrayList<>();
        for (BubbleOverlayView.RenderedBubble r : svc.overlayManager.bubbleView.bubbles.values()) out.add(r.bubble);
        return out;
    }

    /**
     * Passes when left, top and bottom are each within 11 px and right is within 15 px; for
     * example, a bubble left of 30 against an expected 22 is off by 8 and passes, while 34 is off
     * by 12 and fails.
     */
    private static void assertOver(TranslatedBubble bubble, int left, int top, int right, int bottom) {
        assertTrue(bubble + " not over " + left + "," + top + "-" + right + "," + bottom,
                Math.abs(bubble.rect.left - left) < 12 && Math.abs(bubble.rect.top - top) < 12
                        && Math.abs(bubble.rect.right - right) < 16 && Math.abs(bubble.rect.bottom - bottom) < 12);
    }

    /**
     * Five drawn strings become three bubbles: the three words at x 200, drawn at y 200, 245 and
     * 290, are read as one block.
     */
    @Test
    public void tapTranslatesDrawnTextInReadingOrder_sameFrameFromCache_historySavedOnlyWhenOn() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            TranslateService svc = rig.start();
            MangaDao dao = svc.translationPipeline.mangaDao;
            // Drawn bottom block first: the bubbles still come top to bottom.
            ServiceRig.show(rig.frame("Good night", 20, 420, "ONE", 200, 200, "TWO", 200, 245, "SIX", 200, 290,
                    "Hello there", 20, 60));
            rig.tapBall();
            AppRig.await("bubbles", () -> svc.pipeline.getState() == PipelineState.SHOWING);
            List<TranslatedBubble> bubbles = shown(svc);
            assertEquals(3, bubbles.size());
            String[] read = {"Hello there", "One two six", "Good night"};
            for (int i = 0; i < 3; i++) {
                assertEquals(read[i], bubbles.get(i).sourceText);
                // The expected translation comes from ChatCompletionsServer.translate on the same
                // source text, so the check does not depend on what that mapping produces.
                assertEquals(ChatCompletionsServer.translate(read[i]), bubbles.get(i).translatedText);
                assertFalse(bubbles.get(i).fromCache);
            }
            assertOver(bubbles.get(0), 22, 33, 194, 60);
            // The merged block spans top 174 to bottom 290, taking in all three stacked words.
            assertOver(bubbles.get(1), 200, 174, 276, 290);
            assertOver(bubbles.get(2), 22, 393, 195, 427);
            assertTrue(bubbles.get(1).vertical);
            assertFalse(bubbles.get(0).vertical);
            // All three bubbles went out in one request, with ids 1, 2 and 3 in reading order.
            assertEquals(List.of(List.of(1, 2, 3)), rig.chat.requestedIds());
            // The ball view shows the same state as the pipeline.
            assertEquals(PipelineState.SHOWING, svc.overlayManager.ballView.state);

            // The page went to history with its thumbnail and bubbles.
            AppRig.await("history", () -> pages(dao) == 1);
            HistoryPageWithBubbles page = AppRig.onIo(() -> dao.listHistoryPagesWithBubbles(1, 0).get(0));
            assertEquals(3, page.bubbles.size());
            // The thumbnail file must exist and hold data; a missing file has length 0 and fails.
            assertTrue(new File(page.page.thumbnailPath).length() > 0);

            // The same frame again comes from the cache: no request goes out.
            rig.command(TranslateService.ACTION_TRANSLATE_NOW);
            AppRig.await("cached", () -> svc.pipeline.getState() == PipelineState.SHOWING
                    && shown(svc).size() == 3 && shown(svc).get(0).fromCache);
            // Still one request: the earlier batch is the only one the server has seen.
            assertEquals(1, rig.chat.requestedIds().size());
            assertEquals(ChatCompletionsServer.translate("Good night"), shown(svc).get(2).translatedText);

            // A page served from the cache is saved too; with saving off a new page is not.
            AppRig.await("cached page saved", () -> pages(dao) == 2);
            // Saving is turned off before the new page, so that page's translation must leave the
            // count at 2.
            svc.settings.setSaveHistory(false);
            ServiceRig.show(rig.frame("Other page", 20, 200));
            rig.command(TranslateService.ACTION_TRANSLATE_NOW);
            AppRig.await("second page", () -> rig.chat.requestedIds().size() == 2
                    && svc.pipeline.getState() == PipelineState.SHOWING);
            // The await above waited only for SHOWING, so this pause gives a history save, if one
            // were made, time to land before counting.
            Thread.sleep(300);
            assertEquals(2, pages(dao));
        }
    }

    /**
     * A second page translated from the radial menu must replace the first page's three bubbles
     * rather than add to them.
     */
    @Test
    public void againOnANewPageLeavesOnlyThatPagesBubbles() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            TranslateService svc = rig.start();
            ServiceRig.show(rig.frame("Hello there", 20, 60, "Good night", 20, 200, "Platform four", 20, 340));
            rig.tapBall();
            AppRig.await("page one", () -> svc.pipeline.getState() == PipelineState.SHOWING && shown(svc).size() == 3);
            ServiceRig.show(rig.frame("Kitchen rules", 20, 420));
            rig.radial(2);
            AppRig.await("page two", () -> rig.chat.requestedIds().size() == 2
                    && svc.pipeline.getState() == PipelineState.SHOWING);
            // Extra looper time lets any late bubble change settle before the count.
            ServiceRig.idleFor(400);
            List<TranslatedBubble> bubbles = shown(svc);
            assertEquals(1, bubbles.size());
            assertEquals("Kitchen rules", bubbles.get(0).sourceText);
        }
    }

    @Test
    public void frameWithoutTextToastsNoText_providerErrorToastsItsFix() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            TranslateService svc = rig.start();
            OverlayManager om = svc.overlayManager;
            // A frame with no drawn text; no request may go to the server.
            ServiceRig.show(rig.frame());
            rig.tapBall();
            // The toast is posted before the request ends in IDLE: wait for both.
            AppRig.await("no text", () -> om.panelAttached && svc.pipeline.getState() == PipelineState.IDLE);
            assertEquals(svc.getString(R.string.error_no_text), om.toastView.messageView.getText().toString());
            assertTrue(rig.chat.requestedIds().isEmpty());

            // The next single request fails with status 401, which the toast must report as an
            // invalid key.
            rig.chat.failNext(401, 1);
            ServiceRig.show(rig.frame("Hello there", 20, 200));
            rig.tapBall();
            AppRig.await("error", () -> svc.pipeline.getState() == PipelineState.ERROR);
            // Runs the main looper again so the posted toast text is in place before it is read.
            ServiceRig.idle();
            assertEquals(svc.getString(R.string.error_invalid_key), om.toastView.messageView.getText().toString());
            assertEquals(PipelineState.ERROR, om.ballView.state);
            // The hint line under the message is shown and offers to open the provider settings.
            assertEquals(View.VISIBLE, om.toastView.hintView.getVisibility());
            assertEquals(svc.getString(R.string.go_fix), om.toastView.hintView.getText().toString());
            // Its fix opens the provider settings.
            om.toastView.performClick();
            // Clicking the toast starts MainActivity with the settings target named after the
            // error kind.
            Intent fix = shadowOf(svc.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), fix.getComponent().getClassName());
            assertEquals("INVALID_KEY", fix.getStringExtra("extra_open_settings_target"));
            // The click also removes the toast panel.
            assertFalse(om.panelAttached);
        }
    }

    @Test
    public void japanesePageGoesThroughTheDetectorAndMangaOcrRightToLeft() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            // The tiny models (src/test/resources/models) installed where the model manager keeps them.
            AppRig.copyModels(rig.app.modelManager.getModelsDir(), ModelManifest.FILE_CTD_DET,
                    ModelManifest.FILE_MANGA_OCR_ENC, ModelManifest.FILE_MANGA_OCR_DEC, ModelManifest.FILE_MANGA_OCR_VOCAB);
            // The source language is set before the service starts, so the service begins with
            // Japanese selected.
            rig.app.settings.setSourceLang(SourceLang.JA);
            TranslateService svc = rig.start();
            // The frame is blank, yet the tiny detector still yields two boxes.
            ServiceRig.show(rig.frame());
            rig.tapBall();
            AppRig.await("bubbles", () -> svc.pipeline.getState() == PipelineState.SHOWING);
            // The detector's two boxes on the 320x470 screen, the right (vertical) column first.
            List<TranslatedBubble> bubbles = shown(svc);
            assertEquals(2, bubbles.size());
            // The right box comes first even though its top, 141, is lower on screen than the left
            // box's top, 94: right-to-left order outranks top-to-bottom here.
            assertOver(bubbles.get(0), 192, 141, 224, 282);
            assertTrue(bubbles.get(0).vertical);
            assertOver(bubbles.get(1), 32, 94, 128, 164);
            for (TranslatedBubble b : bubbles) {
                assertEquals("日本語", b.sourceText);
                assertEquals(ChatCompletionsServer.translate("日本語"), b.translatedText);
            }
        }
    }
}
