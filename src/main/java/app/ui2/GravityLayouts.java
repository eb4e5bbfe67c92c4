/*
 * Declares margin layout params that also carry a gravity value. The params can be read from XML
 * attributes, built with defaults, or copied from other params.
 */
package app.ui2;

import res.LayoutAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * 容器与容器参数。
 */
public abstract class GravityLayouts {

    /** 子 view 的布局参数，附带对齐方向 gravity；无参构造时默认靠起始边并垂直居中。 */
    public static class GravityLayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = 0;

        public GravityLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, LayoutAttrs.gravityLayout);
            // Reads index 0 of the gravityLayout styleable, which is 0 when absent. recycle() then
            // releases the TypedArray.
            this.gravity = a.getInt(0, 0);
            a.recycle();
        }

        public GravityLayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        public GravityLayoutParams(GravityLayoutParams source) {
            super(source);
            this.gravity = source.gravity;
        }

        public GravityLayoutParams(ViewGroup.LayoutParams source) {
            // Only width and height carry over from plain params, and gravity stays 0 rather than
            // the default START | CENTER_VERTICAL.
            super(source);
        }
    }
}
