package app.overlay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;

/**
 * Small overlay toast: a rounded pill with an icon, a message of up to two lines
 * and an optional trailing hint. Starts hidden and transparent.
 */
public final class ToastView extends LinearLayout
{

    /**
     * Bound to the main looper, so the auto-hide task runs on the UI thread whichever thread
     * schedules it.
     */
    public final Handler handler = new Handler( Looper.getMainLooper() );

    public final ImageView icon;

    public final TextView messageView;

    /** Trailing hint text; hidden by default. */
    public final TextView hintView;

    /** Action run after a tap has hidden the toast; cleared whenever the toast hides. */
    public Runnable onHidden;

    /** Notified whenever the toast is hidden. */
    public DismissListener dismissListener;

    /**
     * Auto-hide callback pending on the handler. hide() removes it and nulls it, so a tap or an
     * early hide never leaves an old task to fire later.
     */
    public AutoHideTask hideTask;

    public ToastView( Context context )
    {
        super( context );
        setOrientation( HORIZONTAL );
        setGravity( Gravity.CENTER_VERTICAL );
        setPadding( dpToPx( 14 ), dpToPx( 10 ), dpToPx( 14 ), dpToPx( 10 ) );
        GradientDrawable bg = new GradientDrawable();
        bg.setColor( compat.ResourceHolder.getColor( context, R.color.overlay_toast_bg ) );
        bg.setCornerRadius( getResources().getDimension( R.dimen.radius_button ) );
        bg.setStroke( dpToPx( 1 ), compat.ResourceHolder.getColor( context, R.color.overlay_ball_ring ) );
        setBackground( bg );

        icon = new ImageView( context );
        int iconSize = getResources().getDimensionPixelSize( R.dimen.icon_sm );
        LayoutParams iconLp = new LayoutParams( iconSize, iconSize );
        iconLp.rightMargin = dpToPx( 8 );
        addView( icon, iconLp );

        messageView = new TextView( context );
        messageView.setTextColor( compat.ResourceHolder.getColor( context, R.color.overlay_toast_text ) );
        messageView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13 );
        messageView.setMaxLines( 2 );
        messageView.setEllipsize( TextUtils.TruncateAt.END );
        // Zero width with weight 1 gives the message all the space left over, so the hint keeps
        // its natural width at the end.
        addView( messageView,
            new LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) );

        // Trailing hint, hidden until needed
        hintView = new TextView( context );
        hintView.setTextColor( compat.ResourceHolder.getColor( context, R.color.overlay_ball_ring ) );
        hintView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13 );
        hintView.setPadding( dpToPx( 10 ), dpToPx( 2 ), dpToPx( 2 ), dpToPx( 2 ) );
        hintView.setVisibility( GONE );
        addView( hintView,
            new LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        // Tapping hides the toast, then runs the pending action.
        setOnClickListener( new DispatchClickListener( 1, this ) );

        // Shown code starts the toast at both alpha 0 and GONE, so showing it needs to set both.
        setAlpha( 0f );
        setVisibility( GONE );
    }

    public int dpToPx( int dp )
    {
        // Rounded to the nearest pixel. For example, 14 dp at density 2.625 is 36.75, which gives
        // 37 px.
        return Math.round( dp * getResources().getDisplayMetrics().density );
    }

    public void hide()
    {
        if ( hideTask != null )
        {
            handler.removeCallbacks( hideTask );
            hideTask = null;
        }
        // Stops a running fade, so it cannot write an alpha over the 0 set next.
        animate().cancel();
        setAlpha( 0f );
        setVisibility( GONE );

        // Drop the pending action before notifying the listener.
        onHidden = null;

        DismissListener listener = dismissListener;
        if ( listener != null )
        {
            // The listener is the manager's BallPositionListener; the toast window is removed, as
            // at the end of the auto-hide fade.
            OverlayManager overlay = ((BallPositionListener)listener).controller;
            if ( overlay.panelAttached )
            {
                overlay.removeViewSafely( this );
                overlay.panelAttached = false;
            }
        }
    }

    public void setDismissListener( DismissListener listener )
    {
        this.dismissListener = listener;
    }

    public interface DismissListener
    {
    }

}
