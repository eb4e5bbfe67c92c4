package model;

import com.velvevex.MainActivity;

import app.ui.WindowInsetsHelper;

/**
 * Receives the main layout's window insets: stores them on the activity, which pads the content
 * and the navigation bar with them. Not to be confused with app.model.ModelHolder (the detector's
 * model source).
 */
public final class ModelHolder implements WindowInsetsHelper.InsetsCallback {
    public final MainActivity activity;

    public ModelHolder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        activity.insetLeft = left;
        activity.insetTop = top;
        activity.insetRight = right;
        activity.insetBottom = bottom;
        activity.applyInsetPadding();
    }
}
