/*
 * Routes a click to one target by kind. Kind 0 hides a ScrimOverlay, 1 hides a ToastView and then
 * runs its pending action, 2 plays a haptic click and runs a MagicToggle's listener, and 3 runs a
 * plain Runnable. Any other kind plays a selection haptic and toggles a Switch.
 */
package app.overlay;

import android.view.View;
import android.widget.Switch;

import app.ui.MagicToggle;
import app.ui.MotionUtils;

/**
 * Click listener that dispatches on a kind index to one of several owners.
 */
public final class DispatchClickListener
implements View.OnClickListener
{
    public final int kind;
    public final Object target;
    public DispatchClickListener( int kind, Object target )
    { this.kind = kind; this.target = target; }
    @Override public void onClick( View v )
    {
        switch ( kind )
        {
            case 0: // ScrimOverlay tap
                ((ScrimOverlay)target).hide();
                break;
            case 1: // ToastView tap
            {
                ToastView t = (ToastView)target;
                // The action is read before hide() because ToastView.hide() sets onHidden to null.
                // Reading it afterwards would always find nothing to run.
                Runnable action = t.onHidden;
                t.hide();
                if ( action != null ) action.run();
                break;
            }
            case 2: // MagicToggle tap
            {
                MagicToggle m = (MagicToggle)target;
                MotionUtils.hapticClick( v );
                Runnable listener = m.toggleListener;
                if ( listener != null ) listener.run();
                break;
            }
            case 3: // plain Runnable
                // A null Runnable is skipped rather than run.
                if ( target != null ) ((Runnable)target).run();
                break;
            default: // toggles a Switch
                MotionUtils.hapticSelect( v );
                ((Switch)target).toggle();
                break;
        }
    }
}
