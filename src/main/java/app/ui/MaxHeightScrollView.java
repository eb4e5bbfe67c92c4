/*
 * A ScrollView whose height is capped at 56 percent of the height reported by
 * WindowSizeUtils.availableHeight, recomputed on every measure pass.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public final LayoutHelper sheetContext;

    public MaxHeightScrollView(Context context, LayoutHelper sheetContext) {
        super(context);
        this.sheetContext = sheetContext;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = WindowSizeUtils.availableHeight(this.sheetContext.context, null);
        // The two clamps keep the cap at 1 pixel or more even when the reported height is zero or
        // negative. For an available height of 2000, the result is round(2000 × 0.56) = 1120.
        int reference = Math.max(1, available);
        float ratio = 0.56f;
        int maxHeight = Math.max(1, Math.round(reference * ratio));

        // AT_MOST lets shorter content wrap while taller content stops at the cap and scrolls.
        int newHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
}
