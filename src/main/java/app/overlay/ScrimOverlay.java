package app.overlay;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import app.ui.WindowHelper;
import com.velvevex.R;

import java.util.ArrayList;

/**
 * Full-screen scrim layer. Tapping it fades it out; children are animated with
 * springs. While blur-behind is active the scrim is drawn lighter.
 */
public final class ScrimOverlay extends FrameLayout
{

    /** Listener of this overlay; callers cast it to its concrete type. */
    public interface DismissListener
    {
    }

    /**
     * code drives the control actions in ControlClickListener. A code of 0 does nothing there.
     */
    public static final class OverlayMessage
    {
        public final int code;
        public final int level;
        public final String text;
        public final boolean sticky;
        public final boolean hideAfter;

        public OverlayMessage( int code, int level, String text, boolean sticky, boolean hideAfter )
        {
            this.code = code;
            this.level = level;
            this.text = text;
            this.sticky = sticky;
            this.hideAfter = hideAfter;
        }
    }

    public static final int CLICK_ID = 0;
    /**
     * Duration in milliseconds of the fade-out in hide().
     */
    private static final long FADE_MS = 130L;

    public DismissListener listener;

    /**
     * Guards hide(): repeated calls do nothing until the overlay is shown again.
     */
    public boolean shown;
    public boolean blurBehind;

    /**
     * Cleared only by hideImmediately().
     */
    public final ArrayList<Object> pending = new ArrayList<>();
    /**
     * Springs started by addSpring are tracked here so cancelAnimations() can stop them all at
     * once.
     */
    public final ArrayList<SpringAnimation> animations = new ArrayList<>();

    public ScrimOverlay( Context context )
    {
        super( context );
        updateScrim();
        // Clickable so taps land on the scrim and dismiss it instead of passing through. Not
        // focusable, so it takes no key focus.
        setClickable( true );
        setFocusable( false );
        setOnClickListener( new DispatchClickListener( 0, this ) );
        // Start hidden
        setAlpha( 0f );
        setVisibility( GONE );
    }

    /**
     * On API 31+ sets the blur-behind flag when the window manager reports
     * cross-window blur; otherwise clears it. Returns whether blur is enabled.
     */
    public static boolean applyBlurFlag( WindowManager wm,
        WindowManager.LayoutParams lp )
    {
        // With no params there is nothing to change, so blur is reported as off.
        if ( lp == null ) return false;
        // Blur needs a window manager, API 31 or higher, and cross-window blur enabled.
        boolean live = wm != null
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && _safeCrossWindowBlur( wm );
        // The version check is repeated so the API 31 call below is guarded where it is made.
        if ( live && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            lp.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            WindowHelper.setBlurBehind( lp );
        }
        else
        {
            // Clearing the flag also removes one set on these params by an earlier call.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        }
        return live;
    }

    /** Treats a runtime failure of the blur query as "no blur". */
    @RequiresApi( Build.VERSION_CODES.S )
    private static boolean _safeCrossWindowBlur( WindowManager wm )
    {
        try
        {
            return wm.isCrossWindowBlurEnabled();
        }
        catch ( RuntimeException ignored )
        {
            return false;
        }
    }

    public void updateScrim()
    {
        int scrim = compat.ResourceHolder.getColor( getContext(), R.color.overlay_inspect_scrim );
        // Blur path: the real blur-behind does the heavy lifting; a light scrim
        // keeps the content legible. Fallback path: heavier scrim = poor-man's blur.
        setBackgroundColor(
            blurBehind
                ? app.ui.LayoutHelper.withAlpha( scrim, 72 )
                : scrim );
    }

    public void cancelAnimations()
    {
        for ( SpringAnimation o : animations ) o.cancel();
        animations.clear();
    }

    public void hide()
    {
        // A second call while the fade is running returns here.
        if ( !shown ) return;
        shown = false;
        cancelAnimations();
        // Cancels any running fade, so the new fade starts from the current alpha.
        animate().cancel();
        animate()
            .alpha( 0f )
            .setDuration( FADE_MS )
            .withEndAction( new app.task.TargetRunnable(7, this) )
            .start();
    }

    /**
     * Unlike hide(), this has no shown guard, and it also removes the children and clears pending.
     */
    public void hideImmediately()
    {
        shown = false;
        cancelAnimations();
        animate().cancel();
        setAlpha( 0f );
        setVisibility( GONE );
        removeAllViews();
        pending.clear();
    }

    public int dpToPx( int dp )
    {
        // For example, 10 dp at density 3.0 gives 30 px.
        return Math.round( dp * getResources().getDisplayMetrics().density );
    }

    /** Springs the given property of the target view towards {@code end}. */
    public void addSpring( View target,
        DynamicAnimation.ViewProperty property, float end )
    {
        SpringAnimation anim = new SpringAnimation(target, property, end);
        SpringForce force = new SpringForce(end);
        force.setStiffness( 340f );
        // A damping ratio below 1 makes the spring overshoot slightly before it settles.
        force.setDampingRatio( 0.72f );
        anim.setSpring( force );
        // Tracked so cancelAnimations() can stop it.
        animations.add( anim );
        anim.start();
    }

    /** Switches between the light (blur) and heavy (no blur) scrim. */
    public void setBlurBehindActive( boolean active )
    {
        this.blurBehind = active;
        updateScrim();
    }

    public void setListener( DismissListener listener )
    {
        this.listener = listener;
    }
}
