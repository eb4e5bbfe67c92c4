/*
 * Runs screen-capture translation as a state machine driven by incoming frames and by user
 * toggles. onFrame throttles each frame and keeps the first 4096 bytes of an earlier frame as a
 * baseline. It passes that baseline and the new frame to the Matcher, then enters following
 * (startFollow), ends it (endFollow), or counts down the idle and follow waits before starting a
 * capture. Each capture gets a fresh CancelToken held in activeRequest, and starting another
 * cancels the old one, so isCurrentRequest lets onFailure ignore stale tokens. Every state change
 * goes through setState, which publishes the state to the service and can bring the next scheduled
 * capture forward.
 */
package app.translate2;

import app.concurrent.AppExecutors;
import app.concurrent.CancelToken;
import app.pipeline.Matcher;
import app.pipeline.PipelineOptions;
import app.translate.KindedMarker;
import app.translate.tasks.BubbleScrollTask;
import app.translate.tasks.OverlayActionTask;
import app.translate.tasks.OverlayVisibilityTask;
import app.translate.tasks.ServiceHolder;

import com.velvevex.core.PipelineError;
import com.velvevex.core.PipelineState;
import com.velvevex.core.RectBox;
import com.velvevex.core.TriggerMode;
import com.velvevex.service.TranslateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CapturePipeline {
   public final Clock clock;
   public final Dispatcher host;
   public final Matcher matcher;
   /**
    * Token of the capture in flight, or null; replaced on every start and cleared on cancel or
    * failure, so results carrying any older token fail isCurrentRequest.
    */
   public CancelToken activeRequest;
   /**
    * First 4096 bytes of the last frame accepted as a baseline; null until the first HYBRID frame
    * is stored, which makes that frame the baseline instead of a match.
    */
   public byte[] thumbnail;
   public List<RectBox> boxes;
   public PipelineState state;
   public PipelineError lastError;
   /**
    * Stable time in IDLE after following ends before a capture is restarted; followWaitMs is the
    * matching wait while FOLLOWING.
    */
   public long idleWaitMs;
   public final long followWaitMs;
   public final long stableDelayMs;
   public final long fastDelayMs;
   public final long errorTimeoutMs;
   /**
    * Time of the last frame that passed the throttle; -1 means none yet, so the first frame is
    * never throttled.
    */
   public long lastRequestTime;
   /**
    * idleSince, followSince and errorSince use -1 for unset; the wait checks in onFrame and
    * checkErrorTimeout reseed or skip on a negative value.
    */
   public long idleSince;
   public long followSince;
   public long errorSince;
   /**
    * True while an idle-triggered restart is awaited; set by endFollow and by the first stored
    * frame, cleared once the capture starts.
    */
   public boolean idlePending;
   /**
    * True while the overlay counts as following or shown for follow; it makes processing states
    * use the fast throttle and secondary matching, and chooses SHOWING over IDLE when FOLLOWING is
    * left in manual mode.
    */
   public boolean followActive;
   /**
    * Set by startFollow and cleared by endFollow; toggle() is left alone, so an overlay hidden by
    * toggle can be shown again while this stays true.
    */
   public boolean following;
   /** Automatic capture waits until this time (the radial menu's 5-minute pause); 0 = none. */
   public long pausedUntil;
   public TriggerMode triggerMode;

   /**
    * The clock and host arguments are kept as given; host is later cast to ServiceHolder
    * everywhere it is used, so it must be one.
    */
   public CapturePipeline(KindedMarker clock, PipelineOptions _cfg, Matcher matcher, ServiceHolder host) {
      this.triggerMode = TriggerMode.HYBRID;
      this.stableDelayMs = 100L;
      this.fastDelayMs = 33L;
      this.idleWaitMs = 250L;
      this.followWaitMs = 180L;
      this.errorTimeoutMs = 3000L;
      this.state = PipelineState.IDLE;
      this.boxes = Collections.emptyList();
      this.idleSince = -1L;
      this.followSince = -1L;
      this.lastRequestTime = -1L;
      this.errorSince = -1L;
      this.pausedUntil = 0L;
      this.clock = clock;
      this.matcher = matcher;
      this.host = host;
   }

   /**
    * These four states mean a capture request is in flight and may need cancelling.
    */
   public static boolean isProcessing(PipelineState s) {
      return s == PipelineState.CAPTURING || s == PipelineState.DETECTING || s == PipelineState.RECOGNIZING || s == PipelineState.TRANSLATING;
   }

   /**
    * activeRequest is cleared before the token is cancelled, so its late results are already
    * stale. compareAndSet makes the callbacks run at most once even if another thread cancels the
    * same token. The list is taken under the token's lock but run outside it, and a
    * RuntimeException from one callback does not stop the rest.
    */
   public final void cancelActiveRequest() {
      CancelToken task = this.activeRequest;
      if (task != null) {
         this.activeRequest = null;
         // Mark the request cancelled once and run its registered cancellation callbacks.
         if (task.cancelled.compareAndSet(false, true)) {
            List<Runnable> callbacks;
            synchronized (task.lock) {
               callbacks = task.callbacks;
               task.callbacks = null;
            }
            if (callbacks != null) {
               for (Runnable runnable : callbacks) {
                  try {
                     runnable.run();
                  } catch (RuntimeException ignored) {
                  }
               }
            }
         }
      }

   }

   /**
    * fallbackNow must come from System.currentTimeMillis, the clock onFailure uses for errorSince;
    * for example, an error at 10000 and a frame at 13000 give 3000 >= 3000, so the state returns
    * to IDLE.
    */
   public final void checkErrorTimeout(long fallbackNow) {
      if (this.state == PipelineState.ERROR && this.errorSince >= 0L && fallbackNow - this.errorSince >= this.errorTimeoutMs) {
         this.errorSince = -1L;
         this.setState(PipelineState.IDLE, (PipelineError)null);
      }

   }

   /**
    * Hides the overlay by posting OverlayVisibilityTask to the main thread after moving from
    * INSPECT to SHOWING; in any other state it does nothing.
    */
   public final synchronized void finishInspect() {
      if (this.state == PipelineState.INSPECT) {
         this.setState(PipelineState.SHOWING, (PipelineError)null);
         AppExecutors.runOnMain(new OverlayVisibilityTask((ServiceHolder)this.host, false, 1));
      }

   }

   public final synchronized PipelineState getState() {
      return this.state;
   }

   /**
    * Arms the idle wait from now, so onFrame restarts capture once idleWaitMs of further frames
    * pass in IDLE. A running request is cancelled; SHOWING, FOLLOWING and ERROR drop to IDLE;
    * other states only lose the follow flags.
    */
   public final void endFollow(long now) {
      this.idleSince = now;
      this.followSince = -1L;
      this.idlePending = true;
      // Read before any state change below, because those changes erase the SHOWING or FOLLOWING
      // evidence.
      boolean overlayWasActive = this.followActive || this.state == PipelineState.SHOWING || this.state == PipelineState.FOLLOWING;
      if (isProcessing(this.state)) {
         this.cancelActiveRequest();
         this.followActive = this.following = false;
         this.setState(PipelineState.IDLE, (PipelineError)null);
      } else if (this.state != PipelineState.SHOWING && this.state != PipelineState.FOLLOWING) {
         if (this.state == PipelineState.ERROR) {
            this.errorSince = -1L;
            this.followActive = this.following = false;
            this.setState(PipelineState.IDLE, (PipelineError)null);
         } else {
            this.followActive = this.following = false;
         }
      } else {
         this.followActive = this.following = false;
         this.setState(PipelineState.IDLE, (PipelineError)null);
      }

      if (overlayWasActive) {
         AppExecutors.runOnMain(new OverlayActionTask((ServiceHolder)this.host, 1));
      }

   }

   /**
    * Every call moves followSince to now, so the follow capture in onFrame waits followWaitMs
    * after the last such call. The bubbles are scrolled even when the state was already FOLLOWING.
    */
   public final void startFollow(long now, float scale) {
      if (isProcessing(this.state)) {
         this.cancelActiveRequest();
      }

      this.idlePending = false;
      this.followSince = now;
      this.followActive = this.following = true;
      if (this.state != PipelineState.FOLLOWING) {
         this.setState(PipelineState.FOLLOWING, (PipelineError)null);
      }

      ServiceHolder holder = (ServiceHolder)this.host;
      // The matcher value is scaled to screen pixels; for example, a value of 2.0 with pixelScale
      // 3.0 scrolls by 6.0.
      float scrollAmount = scale * holder.service.overlayManager.pixelScale;
      AppExecutors.runOnMain(new BubbleScrollTask(holder, scrollAmount));
   }

   /**
    * Rejects null, any token other than the latest, and the latest once it is cancelled.
    */
   public final boolean isCurrentRequest(CancelToken token) {
      return token != null && token == this.activeRequest && !token.isCancelled();
   }

   /**
    * INSPECT is finished, a shown or followed overlay is hidden, a hidden overlay that is still
    * following is shown again, and any other state starts a fresh capture.
    */
   public final synchronized void toggle() {
      if (this.state == PipelineState.INSPECT) {
         this.finishInspect();
      } else if (this.state == PipelineState.SHOWING || this.state == PipelineState.FOLLOWING) {
         this.followActive = false;
         this.idlePending = false;
         this.followSince = -1L;
         this.setState(PipelineState.IDLE, (PipelineError)null);
         AppExecutors.runOnMain(new OverlayVisibilityTask((ServiceHolder)this.host, false, 0));
      } else if (this.state == PipelineState.IDLE && this.following && !this.followActive) {
         this.followActive = true;
         this.setState(PipelineState.SHOWING, (PipelineError)null);
         AppExecutors.runOnMain(new OverlayVisibilityTask((ServiceHolder)this.host, true, 0));
      } else {
         this.idlePending = false;
         this.followSince = -1L;
         this.restartCapture(false);
      }

   }

   /**
    * Ignores failures from stale or cancelled tokens. A null failure becomes an INTERNAL error, so
    * ERROR always carries a value.
    */
   public final synchronized void onFailure(CancelToken token, PipelineError failure) {
      if (this.isCurrentRequest(token)) {
         this.activeRequest = null;
         this.followSince = -1L;
         PipelineError err = failure != null ? failure : new PipelineError(PipelineError.Code.INTERNAL, "Unknown pipeline error", (Throwable)null);
         // Wall-clock time, matching the clock onFrame passes to checkErrorTimeout.
         this.errorSince = System.currentTimeMillis();
         this.setState(PipelineState.ERROR, err);
      }

   }

   /**
    * Drops frames under 4096 bytes, so storeFrame never pads the thumbnail. In HYBRID mode, while
    * not paused and not inspecting, the Matcher result decides between follow, end of follow and
    * the timed waits; in other cases the frame only becomes the new baseline.
    */
   public final void onFrame(byte[] jpeg, List<RectBox> newBoxes) {
      synchronized (this) {
         long fallbackNow = System.currentTimeMillis();
         this.checkErrorTimeout(fallbackNow);
         if (jpeg.length < 4096) {
            return;
         }

         // Frames are throttled harder while an overlay is shown or followed.
         boolean waitingOverlay = this.state == PipelineState.SHOWING || this.state == PipelineState.FOLLOWING || isProcessing(this.state) && this.followActive;
         // Example: with lastRequestTime 1000 and a frame at 1050, an idle pipeline drops it (50 <
         // 100) but a shown overlay accepts it (50 >= 33).
         long stableDelay = waitingOverlay ? Math.min(this.stableDelayMs, this.fastDelayMs) : this.stableDelayMs;
         if (stableDelay > 0L && this.lastRequestTime >= 0L && fallbackNow - this.lastRequestTime < stableDelay) {
            return;
         }

         // Only frames that pass the throttle move this mark, so dropped frames do not extend the
         // throttle window.
         this.lastRequestTime = fallbackNow;
         // Copied so later changes to the caller's list cannot alter the stored boxes; an empty or
         // null list becomes the shared empty list.
         List<RectBox> copiedBoxes = newBoxes != null && !newBoxes.isEmpty() ? new ArrayList<>(newBoxes) : Collections.emptyList();
         if (this.triggerMode == TriggerMode.HYBRID && fallbackNow >= this.pausedUntil && this.state != PipelineState.INSPECT) {
            if (this.thumbnail == null) {
               this.storeFrame(jpeg, copiedBoxes);
               this.idlePending = true;
               this.idleSince = fallbackNow;
               return;
            }

            // Same condition as waitingOverlay: the matcher runs in secondary mode exactly when
            // the fast throttle applies.
            boolean secondaryMode = this.state == PipelineState.SHOWING || this.state == PipelineState.FOLLOWING || isProcessing(this.state) && this.followActive;
            Matcher.Result result = this.matcher.match(this.thumbnail, jpeg, this.boxes, copiedBoxes, secondaryMode);
            // Action 2 makes this frame the baseline, then follows with result.value when an
            // overlay is up and otherwise ends following, which arms the idle wait.
            if (result.action == 2) {
               this.storeFrame(jpeg, copiedBoxes);
               if (secondaryMode) {
                  this.startFollow(fallbackNow, result.value);
               } else {
                  this.endFollow(fallbackNow);
               }

               return;
            }

            // Action 3 always ends following after rebasing on this frame.
            if (result.action == 3) {
               this.storeFrame(jpeg, copiedBoxes);
               this.endFollow(fallbackNow);
               return;
            }

            // A stable frame becomes the baseline. A changed frame keeps the older thumbnail, so
            // the next frames are still matched against it, and only the boxes are refreshed.
            if (!result.changed) {
               this.storeFrame(jpeg, copiedBoxes);
            } else if (!copiedBoxes.equals(this.boxes)) {
               this.boxes = copiedBoxes;
            }

            // Example: following from 1000 with followWaitMs 180 starts a capture on the first
            // frame at or after 1180 that gets no further action 2.
            if (this.state == PipelineState.FOLLOWING) {
               if (this.followSince < 0L) {
                  this.followSince = fallbackNow;
               }

               if (fallbackNow - this.followSince >= this.followWaitMs) {
                  this.followSince = -1L;
                  this.startCapture();
               }

               return;
            }

            // Idle restart fires once idleWaitMs have passed since idleSince; a negative idleSince
            // is reseeded with this frame's time first.
            if (this.idlePending && this.state == PipelineState.IDLE) {
               if (this.idleSince < 0L) {
                  this.idleSince = fallbackNow;
               }

               if (fallbackNow - this.idleSince >= this.idleWaitMs) {
                  this.idlePending = false;
                  this.restartCapture(false);
               }
            }

            return;
         }

         // Manual mode, an active pause or INSPECT only refresh the baseline, so matching resumes
         // against a recent frame.
         this.storeFrame(jpeg, copiedBoxes);
      }
   }

   /**
    * A null mode falls back to HYBRID. MANUAL_ONLY clears the pending timers and leaves FOLLOWING
    * for SHOWING when an overlay is followed, else for IDLE.
    */
   public final synchronized void setTriggerMode(TriggerMode mode) {
      this.triggerMode = mode != null ? mode : TriggerMode.HYBRID;
      if (this.triggerMode == TriggerMode.MANUAL_ONLY) {
         this.idlePending = false;
         this.idleSince = -1L;
         this.followSince = -1L;
         if (this.state == PipelineState.FOLLOWING) {
            this.setState(this.followActive ? PipelineState.SHOWING : PipelineState.IDLE, (PipelineError)null);
         }
      }

   }

   /**
    * Used for follow captures: it passes the bubbles now on screen and clears idlePending, but
    * keeps followSince unlike restartCapture. The previous token is cancelled before the new one
    * is published.
    */
   public final void startCapture() {
      this.cancelActiveRequest();
      CancelToken task = new CancelToken(7);
      this.activeRequest = task;
      this.errorSince = -1L;
      this.idlePending = false;
      this.setState(PipelineState.CAPTURING, (PipelineError)null);
      TranslateService service = ((ServiceHolder)this.host).service;
      TranslateService.requestCapture(service, false, service.overlayManager.bubbleView.getActiveBubbles(), task);
   }

   /**
    * Used for idle and user-triggered captures: it passes no bubbles, forwards lostFocus to the
    * service and clears followSince.
    */
   public final void restartCapture(boolean lostFocus) {
      this.cancelActiveRequest();
      CancelToken task = new CancelToken(7);
      this.activeRequest = task;
      this.errorSince = -1L;
      this.followSince = -1L;
      this.setState(PipelineState.CAPTURING, (PipelineError)null);
      TranslateService.requestCapture(((ServiceHolder)this.host).service, lostFocus, Collections.emptyList(), task);
   }

   /**
    * lastError is kept only for ERROR. Publishing happens on a real change, or every time for
    * ERROR so repeated failures are reported.
    */
   public final void setState(PipelineState newState, PipelineError error) {
      PipelineState oldState = this.state;
      this.state = newState;
      this.lastError = newState == PipelineState.ERROR ? error : null;
      if (oldState != newState || newState == PipelineState.ERROR) {
         ServiceHolder holder = (ServiceHolder)this.host;
         // Posts an OverlayActionTask with argument 0 when a busy state gives way to FOLLOWING.
         if (oldState != null && oldState.isBusy() && newState == PipelineState.FOLLOWING) {
            AppExecutors.runOnMain(new OverlayActionTask(holder, 0));
         }

         holder.service.publishState(newState, this.lastError);
         if (newState == PipelineState.SHOWING || newState == PipelineState.FOLLOWING) {
            // Bring a slower pending capture forward to the fast interval while the overlay is visible.
            TranslateService service = holder.service;
            if (service.monitoring) {
               CapturePipeline pipeline = service.pipeline;
               if (pipeline != null) {
                  PipelineState currentState = pipeline.getState();
                  CapturePipeline lockedPipeline = service.pipeline;
                  boolean active;
                  // When setState is reached from a synchronized method, the pipeline monitor is
                  // already held here, and scheduleLock below is taken while it is still held;
                  // other code locking both must use the same order.
                  synchronized (lockedPipeline) {
                     active = lockedPipeline.followActive;
                  }
                  // Rescheduling happens only when the service's poll delay for this state is
                  // under 100 ms.
                  if (TranslateService.computePollDelay(currentState, active) < 100L) {
                     Object scheduleLock = service.scheduleLock;
                     synchronized (scheduleLock) {
                        if (service.monitoring && service.captureIntervalMs > 33L) {
                           Delayed pending = service.captureFuture;
                           // Example: with captureIntervalMs 200 and 150 ms left on the pending
                           // capture, it is cancelled and rescheduled at 33 ms; one with 20 ms
                           // left is left alone.
                           if (pending != null && pending.getDelay(TimeUnit.MILLISECONDS) > 33L) {
                              service.captureFuture.cancel(false);
                              service.scheduleCapture(33L, 33L);
                           }
                        }
                     }
                  }
               }
            }
         }

         // Reports the error to the service only with a non-null error; onFailure always supplies
         // one.
         if (newState == PipelineState.ERROR && error != null) {
            holder.service.onPipelineError(error);
         }

      }
   }

   /**
    * Keeps only the first 4096 bytes as the baseline; onFrame has already dropped shorter frames,
    * so nothing is padded. The boxes list is stored without copying, and onFrame passes it a fresh
    * or empty list.
    */
   public final void storeFrame(byte[] jpeg, List<RectBox> boxes) {
      this.thumbnail = Arrays.copyOf(jpeg, 4096);
      this.boxes = boxes;
   }

   /**
    * Empty type; every use of host casts it to ServiceHolder.
    */
   public interface Dispatcher {
   }

   public interface Clock {
   }
}
