package app.history;

import android.view.View;

import app.ui.SegmentedControl;

/**
 * Click on one segment of a SegmentedControl: selects that segment with animation and notifies
 * the control's listener.
 */
public final class ClickHandler implements View.OnClickListener {
    public final SegmentedControl control;
    public final int index;

    public ClickHandler(SegmentedControl control, int index, int kind) {
        this.control = control;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        control.selectIndex(index, true, true);
    }
}
