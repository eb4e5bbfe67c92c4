package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;

import java.util.WeakHashMap;

/**
 * Builds and shows the app's centred dialogs: a rounded card with an optional title, the content
 * (scrolling once it passes 56% of the window height) and up to two buttons. Each dialog is as
 * wide as the window allows, up to dialog_max_width, and follows size changes of the host window
 * while it is showing.
 */
public final class DialogHelper {
    /**
     * The positive button's action. The dialog closes when it returns true and stays open (for
     * example to show an input error) when it returns false.
     */
    public interface ActionListener {
        boolean onAction(Dialog dialog, TextView button);
    }

    /** The width fitting of each showing dialog, run again when the host window is laid out. */
    public static final WeakHashMap<Dialog, Runnable> pendingLayouts = new WeakHashMap<>();
    /** The listener clean-up of each showing dialog, run when its window goes away. */
    public static final WeakHashMap<Dialog, Runnable> pendingRemovals = new WeakHashMap<>();

    /**
     * Shows content in a dialog and returns it already showing. A null or empty title shows none;
     * a 0 button resource leaves that button out. The negative button only closes; the positive
     * one runs onPositive (null just closes) and is red when destructive.
     */
    public static Dialog showDialog(LayoutHelper ui, CharSequence title, View content, int negativeRes, int positiveRes, boolean destructive, ActionListener onPositive) {
        Dialog dialog = new Dialog(ui.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = ui.createColumn();
        ui.applyPadding(card, R.dimen.space_20, R.dimen.space_20);
        card.setBackground(ui.roundedBackground(R.color.card, R.dimen.radius_dialog));
        ui.applyRadius(card, R.dimen.radius_dialog);
        if (title != null && title.length() > 0) {
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.bottomMargin = ui.dimenPx(R.dimen.space_12);
            card.addView(ui.createTitle(title), titleParams);
        }
        // A view has one parent, so content leaves any earlier container first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        MaxHeightScrollView scroll = new MaxHeightScrollView(ui.context, ui);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        if (negativeRes != 0 || positiveRes != 0) {
            LinearLayout actions = ui.createRow();
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            if (negativeRes != 0) {
                actions.addView(ui.createTextButton(negativeRes, 0, new DismissAction(dialog, 1)), new LinearLayout.LayoutParams(-2, -2));
            }
            if (positiveRes != 0) {
                TextView positive = ui.createPrimaryButton(positiveRes, 0, null);
                if (destructive) {
                    positive.setBackground(ui.withRipple(ui.roundedBackground(R.color.error, R.dimen.radius_button)));
                }
                ActionListener listener = onPositive != null ? onPositive : new DialogActionListener(0, null);
                LayoutHelper.setClickAction(positive, new ClickDismissAction(listener, dialog, new TextView[]{positive}, 0));
                LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(-2, -2);
                positiveParams.leftMargin = ui.dimenPx(R.dimen.space_sm);
                actions.addView(positive, positiveParams);
            }
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
            actionsParams.topMargin = ui.dimenPx(R.dimen.space_md);
            card.addView(actions, actionsParams);
        }
        dialog.setContentView(card);
        applyDialogStyle(ui, dialog, card);
        return dialog;
    }

    /** A message with a cancel button and one action button that runs onButton and closes. */
    public static Dialog showAlert(LayoutHelper ui, CharSequence title, CharSequence message, int buttonRes, boolean destructive, Runnable onButton) {
        TextView text = ui.createText(message, R.dimen.text_body, R.color.text_secondary);
        LayoutHelper.applyBodyStyle(text);
        return showDialog(ui, title, text, R.string.cancel, buttonRes, destructive, new DialogActionListener(2, onButton));
    }

    /** Asks before a destructive action: the confirm button is red and runs onConfirm. */
    public static Dialog confirm(LayoutHelper ui, CharSequence title, CharSequence message, int confirmRes, Runnable onConfirm) {
        return showAlert(ui, title, message, confirmRes, true, onConfirm);
    }

    /**
     * Shows a dialog whose content view is already set: transparent window (the content draws its
     * own card), fitted width, re-fitted on every layout of the host window until the dialog's
     * window is detached. Nothing is shown for a finishing or destroyed host.
     */
    public static void applyDialogStyle(LayoutHelper ui, Dialog dialog, View content) {
        Activity host = WindowSizeUtils.findActivity(ui.context);
        if (host != null && (host.isFinishing() || host.isDestroyed())) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        if (window == null) {
            return;
        }
        View anchor = host != null ? host.getWindow().getDecorView() : null;
        Runnable fit = () -> fitWidth(dialog, ui, anchor, window, content);
        fit.run();
        pendingLayouts.put(dialog, fit);
        if (anchor == null) {
            return;
        }
        PostOnLayoutChangeListener relayout = new PostOnLayoutChangeListener(0, fit);
        anchor.addOnLayoutChangeListener(relayout);
        Runnable cleanup = () -> {
            anchor.removeOnLayoutChangeListener(relayout);
            pendingLayouts.remove(dialog);
            pendingRemovals.remove(dialog);
        };
        pendingRemovals.put(dialog, cleanup);
        window.getDecorView().addOnAttachStateChangeListener(new DetachRunnable(cleanup));
    }

    /**
     * Width = the available width less space_lg on each side, capped at dialog_max_width; e.g.
     * 1080 px available with 72 px margins and a 1260 px cap gives 936 px.
     */
    public static void fitWidth(Dialog dialog, LayoutHelper ui, View anchor, Window window, View content) {
        if (!dialog.isShowing()) {
            return;
        }
        int available = WindowSizeUtils.availableWidth(ui.context, anchor);
        int margin = Math.max(0, ui.dimenPx(R.dimen.space_lg));
        int width = Math.min(Math.max(1, available - margin * 2), Math.max(1, ui.dimenPx(R.dimen.dialog_max_width)));
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes != null && attributes.width == width) {
            content.requestLayout();
        } else {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
