package app.translate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.overlay.BubbleOverlayView;

import com.velvevex.AppRig;
import com.velvevex.R;
import com.velvevex.core.PipelineState;
import com.velvevex.core.TriggerMode;
import com.velvevex.service.ServiceRig;
import com.velvevex.service.TranslateService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Auto mode through the running service: the monitor loop hands each frame to the capture
 * pipeline, which translates a settled page, skips an unchanged one, follows a scroll, waits out
 * the radial menu's pause and clears an error after its timeout; the notification toggle ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturePipelineTest {

    /** A page: grey panel bars every period px and the text. */
    private static Bitmap page(ServiceRig rig, int period, Object... text) {
        Bitmap b = rig.frame(text);
        Paint bar = new Paint();
        bar.setColor(Color.GRAY);
        Canvas c = new Canvas(b);
        for (int y = 150; y < 1000; y += period) c.drawRect(0, y, b.getWidth(), y + 12, bar);
        return b;
    }

    private static List<String> shown(TranslateService svc) {
        List<String> out = new ArrayList<>();
        for (BubbleOverlayView.RenderedBubble r : svc.overlayManager.bubbleView.bubbles.values()) {
            out.add(r.bubble.sourceText + "@" + Math.round(r.bounds.top));
        }
        return out;
    }

    @Test
    public void monitorLoopTranslatesChangesSkipsUnchangedFollowsScrollHonoursPauseClearsErrors() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.HYBRID)) {
            TranslateService svc = rig.start();
            CapturePipeline pipeline = svc.pipeline;
            // A white page of text (the first line runs off the 320 px screen).
            ServiceRig.show(rig.frame("Morning train to Leeds", 14, 90, "Platform four", 14, 150, "Delayed", 14, 210));
            AppRig.await("first page", () -> pipeline.getState() == PipelineState.SHOWING);
            assertEquals(List.of("Morning train to Le Platform four@64", "Delayed@183"), shown(svc));

            // Unchanged frames are not translated again.
            AppRig.pass(500);
            assertEquals(1, rig.chat.requestedIds().size());

            // Scrolled up by 40 px with a new line: the bubbles follow, then only the new line is translated.
            ServiceRig.show(rig.frame("Morning train to Leeds", 14, 50, "Platform four", 14, 110, "Delayed", 14, 170,
                    "Bus replacement", 14, 300));
            AppRig.await("scrolled", () -> rig.chat.requestedIds().size() == 2
                    && pipeline.getState() == PipelineState.SHOWING);
            assertEquals(List.of(3), rig.chat.requestedIds().get(1));
            assertEquals(List.of("Morning train to Le Platform four@27", "Delayed@146", "Bus replacement@273"), shown(svc));

            // Another page replaces the bubbles.
            ServiceRig.show(rig.frame("Kitchen rules", 30, 70, "Wash your cup", 30, 250));
            AppRig.await("second page", () -> rig.chat.requestedIds().size() == 3
                    && pipeline.getState() == PipelineState.SHOWING);
            assertEquals(List.of("Kitchen rules@43", "Wash your cup@223"), shown(svc));

            // Paused from the radial menu: a new page waits until the deadline has passed.
            rig.radial(3);
            assertEquals(svc.getString(R.string.overlay_paused_toast), svc.overlayManager.toastView.messageView.getText().toString());
            long until;
            synchronized (pipeline) {
                until = pipeline.pausedUntil;
            }
            assertTrue(Math.abs(until - System.currentTimeMillis() - 300_000L) < 2_000L);
            ServiceRig.show(page(rig, 140, "Third page", 20, 200));
            AppRig.pass(800);
            assertEquals(3, rig.chat.requestedIds().size());
            synchronized (pipeline) {
                pipeline.pausedUntil = System.currentTimeMillis() - 1L;
            }
            ServiceRig.show(page(rig, 120, "Fourth page", 20, 210));
            AppRig.await("after the pause", () -> rig.chat.requestedIds().size() == 4
                    && pipeline.getState() == PipelineState.SHOWING);

            // A provider failure is shown as ERROR until its timeout has passed.
            rig.chat.failNext(500, 1);
            ServiceRig.show(page(rig, 90, "Fifth page", 20, 200));
            AppRig.await("error", () -> pipeline.getState() == PipelineState.ERROR);
            synchronized (pipeline) {
                pipeline.errorSince -= pipeline.errorTimeoutMs;
            }
            AppRig.await("error cleared", () -> pipeline.getState() == PipelineState.IDLE);
            assertNull(pipeline.lastError);

            // Switched to manual: new pages are left alone.
            rig.command(TranslateService.ACTION_TOGGLE_AUTO);
            int requests = rig.chat.requestedIds().size();
            ServiceRig.show(page(rig, 130, "Sixth page", 20, 250));
            AppRig.pass(800);
            assertEquals(requests, rig.chat.requestedIds().size());
            assertEquals(PipelineState.IDLE, pipeline.getState());
        }
    }
}
