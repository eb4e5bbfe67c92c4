/*
 * Handles taps for two unrelated screens, selected by kind. Kind 0 dismisses a ScrimOverlay
 * message and turns the message code into an action on the TranslateService reached through the
 * scrim's listener and its overlay's dock callback. Any other kind switches an onboarding API-key
 * field between masked and plain text. For kind 0, target is the ScrimOverlay and extra its
 * OverlayMessage. Pipeline fields are read and written only inside synchronized blocks on the
 * CapturePipeline, so each group of changes happens under that object's monitor.
 */
package app.overlay;

import android.content.Intent;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;

import app.translate.tasks.OverlayHostHolder;
import app.translate.tasks.OverlayVisibilityTask;
import app.translate.tasks.ServiceHolder;
import app.translate2.CapturePipeline;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.PipelineError;
import com.velvevex.core.PipelineState;
import com.velvevex.core.SourceLang;
import com.velvevex.service.TranslateService;
import onboarding.OnboardingPage;
import app.concurrent.AppExecutors;

/**
 * Click listener that dispatches on a kind index; carries an owner and one
 * extra argument.
 */
public final class ControlClickListener
implements View.OnClickListener
{
    public final int kind;
    public final Object target;
    public final Object extra;
    public ControlClickListener( int kind, Object target, Object extra )
    { this.kind = kind; this.target = target; this.extra = extra; }
    @Override public void onClick( View v )
    {
        switch ( kind )
        {
            case 0: // ScrimOverlay message tap
            {
                ScrimOverlay s = (ScrimOverlay)target;
                ScrimOverlay.OverlayMessage message = (ScrimOverlay.OverlayMessage)extra;
                v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );

                // The listener is taken before hiding. hide() returns early when the scrim is
                // already hidden, but the action below still runs in that case.
                ScrimOverlay.DismissListener listener = s.listener;
                s.hide();

                // Without a listener or a dock callback, the tap only hides the scrim.
                if ( listener != null )
                {
                    int code = message.code;

                    // The listener must be a BubbleListenerAdapter and the callback an
                    // OverlayHostHolder, otherwise the casts throw ClassCastException.
                    OverlayManager.DockCallback dock = ((BubbleListenerAdapter)listener).overlay.callback;
                    if ( dock != null )
                    {
                        TranslateService service = ((OverlayHostHolder)dock).service;
                        // Code 0 carries no action. Any other code is mapped to an action index,
                        // and only indexes 0 to 5 do anything.
                        if ( code != 0 )
                        {
                            int action = RadialMenuActions.actionIndex( code );
                            if ( action == 0 )
                            {
                                service.toggleAutoMode();
                            }
                            else if ( action == 1 )
                            {
                                // Cycle the source language: AUTO -> JA -> KO -> EN -> AUTO
                                SourceLang current = service.settings.getSourceLang();
                                SourceLang next;
                                // A null language counts as AUTO and moves to JA. Any language
                                // other than AUTO, JA or KO, including EN, falls to the last
                                // branch and becomes AUTO; for example KO gives EN, then EN gives
                                // AUTO.
                                if ( current == null || current == SourceLang.AUTO )
                                {
                                    next = SourceLang.JA;
                                }
                                else if ( current == SourceLang.JA )
                                {
                                    next = SourceLang.KO;
                                }
                                else if ( current == SourceLang.KO )
                                {
                                    next = SourceLang.EN;
                                }
                                else
                                {
                                    next = SourceLang.AUTO;
                                }
                                service.settings.setSourceLang( next );
                                // Once the setting changes, the unchanged pipeline state and its
                                // last error, read under the pipeline's lock, are republished
                                // through the service.
                                PipelineState state = service.pipeline.getState();
                                CapturePipeline pipeline = service.pipeline;
                                PipelineError error;
                                synchronized ( pipeline )
                                {
                                    error = pipeline.lastError;
                                }
                                service.publishState( state, error );
                                // Shows the full name of the newly chosen language, with the final
                                // fallback covering AUTO.
                                service.overlayManager.showMessage(
                                    next == SourceLang.JA ? service.getString( R.string.lang_ja_full )
                                        : next == SourceLang.KO ? service.getString( R.string.lang_ko_full )
                                        : next == SourceLang.EN ? service.getString( R.string.lang_en_full )
                                        : service.getString( R.string.lang_auto_full ),
                                    false, null, null );
                            }
                            else if ( action == 2 )
                            {
                                // Resume: clear the pause deadline and restart the pipeline
                                CapturePipeline pipeline = service.pipeline;
                                // Setting pausedUntil to 0 ends any pause set by action 3.
                                synchronized ( pipeline )
                                {
                                    pipeline.pausedUntil = 0L;
                                }
                                CapturePipeline resumed = service.pipeline;
                                synchronized ( resumed )
                                {
                                    // All follow tracking is reset: both follow flags are cleared,
                                    // no idle is pending, and followSince returns to -1.
                                    resumed.following = false;
                                    resumed.followActive = false;
                                    resumed.idlePending = false;
                                    resumed.followSince = -1L;
                                    // In INSPECT state, an OverlayVisibilityTask built from the
                                    // pipeline's host is posted to the main thread before capture
                                    // restarts; restartCapture then runs with the lock still held.
                                    if ( resumed.state == PipelineState.INSPECT )
                                    {
                                        ServiceHolder callback = (ServiceHolder)resumed.host;
                                        AppExecutors.runOnMain( new OverlayVisibilityTask( callback, false, 1 ) );
                                    }
                                    resumed.restartCapture( true );
                                }
                            }
                            else if ( action == 3 )
                            {
                                // Pause for five minutes
                                CapturePipeline pipeline = service.pipeline;
                                synchronized ( pipeline )
                                {
                                    // The pause lasts 300,000 ms, five minutes from now. For
                                    // example, at a clock of 1,000,000 ms pausedUntil becomes
                                    // 1,300,000. The idle and follow timestamps are reset to -1.
                                    pipeline.pausedUntil = System.currentTimeMillis() + Math.max( 0L, 300_000L );
                                    pipeline.idlePending = false;
                                    pipeline.idleSince = -1L;
                                    pipeline.followSince = -1L;
                                    // A pipeline in FOLLOWING moves to SHOWING if followActive is
                                    // set, otherwise to IDLE; other states are left unchanged.
                                    if ( pipeline.state == PipelineState.FOLLOWING )
                                    {
                                        pipeline.setState( pipeline.followActive ? PipelineState.SHOWING : PipelineState.IDLE, null );
                                    }
                                }
                                // The state is read after the lock above is released, then
                                // published with the last error before the paused message is
                                // shown.
                                PipelineState state = service.pipeline.getState();
                                CapturePipeline current = service.pipeline;
                                PipelineError error;
                                synchronized ( current )
                                {
                                    error = current.lastError;
                                }
                                service.publishState( state, error );
                                service.overlayManager.showMessage( service.getString( R.string.overlay_paused_toast ), false, null, null );
                            }
                            else if ( action == 4 )
                            {
                                // NEW_TASK is required to start an activity from a service
                                // context. CLEAR_TOP brings an existing MainActivity forward by
                                // clearing the activities above it.
                                Intent intent = new Intent( service, MainActivity.class );
                                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                service.startActivity( intent );
                            }
                            else if ( action == 5 )
                            {
                                service.shutdown();
                            }
                        }
                    }
                }
                break;
            }
            // Any kind other than 0 expects an OnboardingPage as target and the eye ImageView as
            // extra.
            default: // OnboardingPage eye icon: toggles password visibility
            {
                OnboardingPage p = (OnboardingPage)target;
                ImageView eyeIcon = (ImageView)extra;
                // apiKeyVisible records whether the key is shown in plain text.
                p.apiKeyVisible = !p.apiKeyVisible;
                // The cursor end is saved before setInputType and restored afterwards, clamped to
                // the text length. For example, a saved position 12 with 10 characters gives 10.
                int selection = p.apiKeyInput.getSelectionEnd();
                p.apiKeyInput.setInputType(
                    InputType.TYPE_CLASS_TEXT
                        | ( p.apiKeyVisible
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD ) );
                // The open eye is shown while the key is visible and the crossed-out eye while it
                // is masked.
                eyeIcon.setImageResource(
                    p.apiKeyVisible
                        ? R.drawable.ic_eye
                        : R.drawable.ic_eye_off );
                // A negative selection end means there was no selection, so nothing is restored.
                if ( selection >= 0 )
                {
                    p.apiKeyInput.setSelection( Math.min( selection, p.apiKeyInput.length() ) );
                }
                break;
            }
        }
    }
}
