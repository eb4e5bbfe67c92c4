/*
 * Builds and shows a bottom-sheet style dialog. A column holds a drag handle, an optional title
 * and message, a divider, and the caller's content inside a height-capped scroll view. The column
 * sits at the bottom of a full-screen frame over a tinted scrim. Single-slot arrays share inset
 * values and drag state among the layout updater, the inset listener and the header's touch
 * listener. The dialog is shown first, then its window is made transparent, undimmed and edge to
 * edge, and only then are insets requested and the entry animations started.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.translate.tasks.CompatUtils;

import com.velvevex.R;

public final class SheetDialogs {
    public static Dialog createSheet(LayoutHelper ctx,
                                     CharSequence title,
                                     CharSequence message,
                                     LinearLayout content) {
        Dialog dialog = new Dialog(ctx.context);
        // The title feature must be dropped before setContentView, which runs later in this
        // method.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = ctx.context;

        LinearLayout sheet = ctx.createColumn();
        LinearLayout header = ctx.createColumn();

        // Drag handle: a pill-shaped bar centred at the top of the header, which is also the area
        // that receives drag touches.
        View handle = new View(context);
        GradientDrawable handleDrawable = ctx.roundedBackground(R.color.outline, R.dimen.radius_pill);
        handle.setBackground(handleDrawable);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ctx.dimenPx(R.dimen.drag_handle_width), ctx.dimenPx(R.dimen.drag_handle_height));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = ctx.dimenPx(R.dimen.space_sm);
        header.addView(handle, handleParams);

        // A null or empty title and message both skip the text block entirely, leaving only the
        // handle in the header.
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasMessage = message != null && message.length() > 0;
        if (hasTitle || hasMessage) {
            LinearLayout textWrap = ctx.createColumn();
            ctx.applyPadding(textWrap, R.dimen.space_md, R.dimen.space_12);
            if (hasTitle) {
                TextView titleView = ctx.createTitle(title);
                titleView.setMaxLines(2);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textWrap.addView(titleView, titleParams);
            }
            if (hasMessage) {
                TextView messageView = ctx.createBodyText(message);
                messageView.setMaxLines(3);
                messageView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                messageParams.topMargin = ctx.dimenPx(R.dimen.space_xs);
                textWrap.addView(messageView, messageParams);
            }
            header.addView(textWrap);
        }

        sheet.addView(header);
        sheet.addView(ctx.createDivider());

        LinearLayout scrollContent = ctx.createColumn();
        ctx.applyPadding(scrollContent, R.dimen.space_md, R.dimen.space_12);

        // A view can have only one parent, and addView throws if content is still attached
        // elsewhere, so it is detached first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }

        scrollContent.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // The content scrolls only after it passes the height cap applied by MaxHeightScrollView.
        MaxHeightScrollView scrollView = new MaxHeightScrollView(context, ctx);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.addView(scrollContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        sheet.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        GradientDrawable sheetBg = new GradientDrawable();
        int sheetColor = ctx.color(R.color.card);
        sheetBg.setColor(sheetColor);
        float sheetRadius = (float) ctx.dimenPx(R.dimen.radius_sheet);
        // GradientDrawable corner radii come as x/y pairs for top-left, top-right, bottom-right
        // and bottom-left. Only the two top corners are rounded, because the sheet rests on the
        // bottom edge.
        sheetBg.setCornerRadii(new float[]{sheetRadius, sheetRadius, sheetRadius, sheetRadius, 0f, 0f, 0f, 0f});
        sheet.setBackground(sheetBg);
        // Clipping to the outline keeps children from drawing over the rounded top corners.
        sheet.setClipToOutline(true);
        sheet.setClickable(true); // los toques sobre el panel no llegan al scrim

        FrameLayout root = new FrameLayout(context);
        View scrim = new View(context);
        scrim.setBackgroundColor(ctx.color(R.color.sheet_scrim));
        // The scrim is hidden from accessibility services so screen readers do not announce it as
        // a separate element.
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrim.setOnClickListener(new ScrimClickListener(ctx, dialog, sheet, scrim));
        root.addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The width comes from WindowSizeUtils.computeMaxWidth, and the sheet is pinned to the
        // bottom centre of the root frame.
        int maxWidth = WindowSizeUtils.computeMaxWidth(context, root);
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
                maxWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        root.addView(sheet, sheetParams);

        // Estado de insets compartido por el layout del panel
        final int[] insetTop = new int[]{0};
        // These arrays are handed to both the layout updater and the inset listener, so values
        // stored by one are seen by the other.
        final int[] insetNav = new int[]{0, 0};
        BottomSheetLayoutUpdater updateSheetLayout = new BottomSheetLayoutUpdater(
                dialog,
                sheet,
                insetNav,
                ctx,
                root,
                insetTop
        );

        // Reaplicar layout cuando cambie el layout de la raíz.
        root.addOnLayoutChangeListener(new PostOnLayoutChangeListener(1, updateSheetLayout));

        // Arrastre para cerrar sobre la cabecera.
        final float[] dragStartY = new float[]{0f};
        // Drag state lives in arrays so the touch listener can update it across events.
        final boolean[] dragging = new boolean[]{false};
        final VelocityTracker[] tracker = new VelocityTracker[]{null};
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int minVisible = ctx.dimenPx(R.dimen.space_72);
        // The fling threshold is 560 dp per second converted to pixels: on a density-2.75 screen
        // it is 1540 px/s.
        float flingVelocity = 560f * context.getResources().getDisplayMetrics().density;

        header.setOnTouchListener(new DismissTouchListener(
                dragStartY,
                dragging,
                tracker,
                touchSlop,
                sheet,
                scrim,
                minVisible,
                flingVelocity,
                ctx,
                dialog
        ));

        // Padding base del contenido, al que se suman los insets
        int paddingLeft = scrollContent.getPaddingLeft();
        // Read after applyPadding, so the base values include the space_md and space_12 padding
        // and are not changed by later inset passes.
        int paddingTop = scrollContent.getPaddingTop();
        int paddingRight = scrollContent.getPaddingRight();
        int paddingBottom = scrollContent.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new SheetInsetsListener(
                insetTop,
                insetNav,
                scrollContent,
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom,
                updateSheetLayout
        ));

        // Estado inicial de animación
        scrim.setAlpha(0f);
        // Start position for the entry animation: the sheet sits space_48 lower and both views are
        // transparent until the animators below run.
        sheet.setTranslationY(ctx.dimenPx(R.dimen.space_48));
        sheet.setAlpha(0f);

        dialog.setContentView(root);
        // The window is configured after show, and every window step is skipped when getWindow
        // returns null.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.transparent);
            // Sin atenuación propia de la ventana; el scrim la sustituye
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);

            // Transparencia, layout y edge-to-edge
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Removing the window animation leaves only the view animations below visible.
            window.setWindowAnimations(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                // The cutout mode is written back only when it is not already short-edges, which
                // avoids a needless attribute update.
                if (wlp != null && wlp.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                    app.compat.DisplayCutoutCompat.setShortEdgesMode(wlp);
                    window.setAttributes(wlp);
                }
            }
            // Below R, the legacy layout flags let the content draw behind the status and
            // navigation bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SystemBarsHelper.disableFitSystemWindows(window);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        window.getDecorView().getSystemUiVisibility()
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
            window.setStatusBarColor(ctx.color(R.color.transparent));
            // From Q the navigation bar is transparent. Earlier versions paint it with the sheet's
            // card colour so it blends with the panel's bottom edge.
            window.setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ctx.color(R.color.transparent) : sheetColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.setNavigationBarDividerColor(ctx.color(R.color.transparent));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompatUtils.disableNavigationBarContrast(window);
            }
            // Navigation bar icons are drawn dark only when the configuration is not in night
            // mode.
            boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            boolean light = !dark;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && window.getInsetsController() != null) {
                SystemBarsHelper.setLightNavigationBars(
                        window.getInsetsController(),
                        light ? android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0
                );
            } else {
                View decor = window.getDecorView();
                int vis = decor.getSystemUiVisibility();
                vis = light ? (vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                decor.setSystemUiVisibility(vis);
            }
            // Filling the screen lets the scrim cover the whole display and lets the sheet reach
            // the bottom edge.
            window.setGravity(Gravity.FILL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Fuerza primer apply de insets
        root.requestApplyInsets();

        // Animaciones: scrim fade-in + panel desde abajo
        scrim.animate().alpha(1f).setDuration(180L).setInterpolator(MotionUtils.standardInterpolator).start();
        // The slide-up uses the same 180 ms as the scrim fade, so both finish together.
        sheet.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(180L)
                .setInterpolator(MotionUtils.emphasizedDecelerate)
                .start();

        return dialog;
    }

    /**
     * Reverses the entry motion in 110 ms: the scrim fades out and the sheet slides down. The
     * dialog is passed to the end action, which runs only after the slide completes.
     */
    public static void dismissWithAnimation(LayoutHelper ctx,
                                            Dialog dialog,
                                            View sheet,
                                            View scrim) {
        scrim.animate().alpha(0f).setDuration(110L).start();
        sheet.animate()
                .translationY(Math.max(sheet.getHeight(), ctx.dimenPx(R.dimen.illustration_size)))
                .setDuration(110L)
                .setInterpolator(MotionUtils.standardInterpolator)
                .withEndAction(new app.task.TargetRunnable(15, dialog))
                .start();
    }
}
