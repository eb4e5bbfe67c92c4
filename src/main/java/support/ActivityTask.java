package support;

import com.velvevex.MainActivity;

import app.ui.MagicToggle;
import app.ui3.HomePage;

/**
 * Activity-level steps, chosen by kind: 0 asks for the screen-capture consent (the start of a
 * translation), 1 returns the Home toggle to idle after the consent was refused, 2 leaves the
 * finished onboarding for the main screens.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.activityResults.requestCapture(new ActivityTask(activity, 1));
                break;
            case 1:
                if (activity.screens[0] instanceof HomePage home) {
                    home.statusToggle.setState(MagicToggle.State.IDLE);
                }
                break;
            default:
                // The completed flag is already saved by the onboarding page.
                if (activity.onboarding != null) {
                    activity.onboarding.onReset();
                    activity.onboarding = null;
                }
                activity.showMain();
                break;
        }
    }
}
