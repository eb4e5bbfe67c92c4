package androidx.activity;

import android.app.Dialog;
import android.view.View;

/**
 * The app's small end-of-animation and start-up tasks, chosen by kind: 14 hides a view that has
 * faded out, 15 dismisses a dialog after its exit animation. The other kinds (5 start-up,
 * 7 scrim fade end, 9 and 10 pack verifying states) are written with their owners.
 */
public final class b_2 implements Runnable {
    public final int kind;
    public final Object target;

    public b_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 14: {
                // The cross-faded view is hidden and given its opacity back for the next show.
                View outgoing = (View) target;
                outgoing.setVisibility(View.GONE);
                outgoing.setAlpha(1f);
                break;
            }
            case 15:
                ((Dialog) target).dismiss();
                break;
        }
    }
}
