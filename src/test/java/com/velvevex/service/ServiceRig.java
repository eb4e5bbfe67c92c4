package com.velvevex.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.overlay.FloatingBallView;
import app.overlay.OverlayManager;

import com.velvevex.App;
import com.velvevex.AppRig;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import standin.ChatCompletionsServer;

/**
 * Runs TranslateService as Android starts it for the service tests: the consent result from
 * ProjectionRequestActivity (a projection token as the system hands it back), the chat stand-in
 * as provider, and screen frames handed to the capture where the ImageReader would hand them on
 * (FrameFeed, the ImageReader shadow src/test/resources/robolectric.properties installs).
 */
public final class ServiceRig implements AutoCloseable {
    public static final String KEY = "rig-key";

    /** ImageReader as the capture sees it: acquireLatestImage hands on the newest fed frame. */
    @Implements(ImageReader.class)
    public static class FrameFeed {
        static final ConcurrentLinkedDeque<Image> frames = new ConcurrentLinkedDeque<>();

        @Implementation
        protected Image acquireLatestImage() {
            Image last = null;
            for (Image i; (i = frames.poll()) != null; ) last = i;
            return last;
        }
    }

    /** An RGBA_8888 screen image of a bitmap, rows padded as a real reader pads them. */
    public static final class FrameImage extends Image {
        final int width;
        final int height;
        final int stride;
        final ByteBuffer data;

        public FrameImage(Bitmap b) {
            width = b.getWidth();
            height = b.getHeight();
            stride = width * 4 + 32;
            data = ByteBuffer.allocateDirect(stride * height);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                b.getPixels(row, 0, width, 0, y, width, 1);
                data.position(y * stride);
                for (int c : row) {
                    data.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
                }
            }
            data.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0L; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }
        @Override public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return data.duplicate(); }
            }};
        }
    }

    public final App app;
    public final ChatCompletionsServer chat;
    /** Calls the projection token got from the framework (start, stop, …). */
    public final List<String> projectionCalls = new CopyOnWriteArrayList<>();
    public TranslateService service;
    /** How the system tells the app its projection ended (the user stopped the capture). */
    public IMediaProjectionCallback projectionCallback;

    public ServiceRig(TriggerMode mode) throws Exception {
        FrameFeed.frames.clear();
        // Statics outlive a test in the sandbox: no service from an earlier test counts as running.
        app = AppRig.app();
        chat = new ChatCompletionsServer(0, KEY);
        chat.start();
        app.settings.setBaseUrl(chat.baseUrl());
        app.settings.setModel("standin-chat");
        app.secureStore.putApiKey(KEY);
        app.settings.setSourceLang(SourceLang.EN);
        app.settings.setTriggerMode(mode);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The consent result a user gives in the system dialog: RESULT_OK with a projection token. */
    public Intent consentResult() {
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (p, m, a) -> {
                    projectionCalls.add(m.getName());
                    if (m.getName().equals("start")) projectionCallback = (IMediaProjectionCallback) a[0];
                    if (m.getReturnType() == boolean.class) return true;
                    if (m.getReturnType() == int.class) return m.getName().equals("applyVirtualDisplayFlags") ? a[0] : 0;
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(token, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** ProjectionRequestActivity asks for consent, gets it and starts the service, as on a device. */
    public TranslateService start() {
        ProjectionRequestActivity activity = Robolectric.buildActivity(ProjectionRequestActivity.class).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, consentResult());
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        service = Robolectric.buildService(TranslateService.class, start).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Sends an intent to the running service, as a PendingIntent or startService would. */
    public void command(String action) {
        service.onStartCommand(new Intent(service, TranslateService.class).setAction(action), 0, 2);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets main-thread time pass (delayed posts, animations). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A white screen-sized frame with each text drawn at its (x, baseline y). */
    public Bitmap frame(Object... textXY) {
        Bitmap bitmap = Bitmap.createBitmap(service.frameCapture.state.width, service.frameCapture.state.height,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36f);
        for (int i = 0; i < textXY.length; i += 3) {
            canvas.drawText((String) textXY[i], ((Number) textXY[i + 1]).floatValue(),
                    ((Number) textXY[i + 2]).floatValue(), paint);
        }
        return bitmap;
    }

    /** The screen shows this frame from now on. */
    public static void show(Bitmap frame) {
        FrameFeed.frames.add(new FrameImage(frame));
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A single tap on the floating ball: the tap fires once the double-tap window has passed. */
    public void tapBall() {
        View ball = service.overlayManager.ballView;
        tap(ball, 20, 20);
        idleFor(300);
    }

    /** Long press on the ball opens the radial menu; then its item (0 auto … 5 stop) is tapped. */
    public void radial(int item) {
        FloatingBallView ball = service.overlayManager.ballView;
        touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
        idleFor(ball.longPressTimeoutMs + 50);
        touch(ball, MotionEvent.ACTION_UP, 20, 20);
        idleFor(400);
        service.overlayManager.toolbarView.getChildAt(item).performClick();
        idle();
    }

    /** Drags the ball with the finger held down: down on it, then a move to each point given. */
    public void dragBall(float... xy) {
        OverlayManager om = service.overlayManager;
        touch(om.ballView, MotionEvent.ACTION_DOWN, om.ballX + 10, om.ballY + 10);
        for (int i = 0; i < xy.length; i += 2) {
            touch(om.ballView, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
            idleFor(200);
        }
    }

    /** Lifts the finger at the screen point. */
    public void dropBall(float x, float y) {
        touch(service.overlayManager.ballView, MotionEvent.ACTION_UP, x, y);
        idleFor(400);
    }

    /** Every window gone, capture released, not running, not foreground, stopped by itself. */
    public void assertStopped(TranslateService svc) {
        idle();
        OverlayManager om = svc.overlayManager;
        for (View v : new View[] {om.ballView, om.bubbleView, om.toolbarView, om.statusView, om.indicatorView, om.toastView}) {
            assertFalse(v.getClass().getSimpleName() + " still attached", v.isAttachedToWindow());
        }
        assertFalse(om.shown);
        assertNull(svc.frameCapture.display);
        assertTrue(projectionCalls.contains("stop"));
        assertFalse(TranslateService.STATE.running);
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(TranslateService.NOTIFICATION_ID));
    }

    @Override
    public void close() {
        chat.close();
        FrameFeed.frames.clear();
        if (service != null) service.release();
    }
}
