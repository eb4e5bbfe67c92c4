/*
 * Runs the in-app update flow. A one-time launch check or a user-started manual check queries
 * UpdateClient on a network thread, then switches to the main thread to report the release to an
 * optional inspector and show a custom update dialog. From that dialog, the download runs on the
 * network executor behind a TaskModal that shows progress, can be cancelled, and closes when the
 * host activity is destroyed. After verification, UpdateInstaller installs the package, or a
 * permission prompt comes first. Forced releases get dialogs that cannot be dismissed and reappear
 * after install or failure; normal ones can be skipped for the day. Two static volatile fields
 * carry state between calls: whether the launch check ran and the last release found.
 */
package com.velvevex.update;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.DialogActionListener;
import app.ui.DialogHelper;
import app.ui.LayoutHelper;
import app.ui.WindowSizeUtils;

import com.velvevex.R;
import com.velvevex.data.AppSettings;

import java.io.File;
import java.time.LocalDate;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import app.concurrent.AppExecutors;

/**
 * Static-only helper: the private constructor prevents instances. Shared state lives in the two
 * static fields below and in each TaskModal.
 */
public final class AppUpdatePrompt {
    /** 「今日不再提醒」所用的设置 key。 */
    public static final String KEY_IGNORED_DATE = "update_ignored_date";
    /**
     * Paired with KEY_IGNORED_DATE. A skip applies only when both the stored date is today and the
     * stored version equals the offered release's version, so a different version on the same day
     * still prompts.
     */
    public static final String KEY_IGNORED_VERSION = "update_ignored_version";
    /** 本次进程“启动时检查”是否已执行(避免反复发请求,也避免重复弹窗)。 */
    private static volatile boolean checkedThisProcess;
    /** 本次进程已发现的新版本(来自最近一次检查)。 */
    private static volatile UpdateClient.Release cachedNewRelease;

    /**
     * Convenience overload that passes false for the flag argument.
     */
    public static void checkOnLaunch(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        checkOnLaunch(activity, ui, client, settings, false, inspector);
    }

    /**
     * Returns without doing anything if activity, ui or client is null; settings may be null
     * because isIgnoredToday treats null as not ignored. Only the first call in a process sends a
     * request; later calls replay the cached release.
     */
    public static void checkOnLaunch(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, boolean flag, Consumer<UpdateClient.Release> inspector) {
        if (activity == null || ui == null || client == null) return;
        // 已经检查过一次:复用缓存的结果通知调用方,仅强制更新时再次弹窗。
        if (checkedThisProcess) {
            // The volatile field is read once into a local, so the posted lambda works on one
            // value even if another thread replaces the cache meanwhile.
            UpdateClient.Release cached = cachedNewRelease;
            if (cached != null) AppExecutors.runOnMain(() -> notifyLaunchForcedBody(activity, inspector, cached, ui, client, settings));
            return;
        }
        // 第一次检查:置位标志后在后台线程执行。
        checkedThisProcess = true;
        // The flag is set before the request is submitted. A second call arriving while the first
        // request is still in flight sees the flag, finds an empty cache, and shows nothing.
        AppExecutors.network.execute(() -> fetchLaunchRelease(activity, ui, client, settings, inspector));
    }

    /**
     * Runs on the network thread with fixed arguments to checkOfficial. A null or failed result,
     * or an ok result with no release, leaves the cache untouched and shows nothing. Only a
     * non-null release is cached and handed to the main thread.
     */
    static void fetchLaunchRelease(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        UpdateClient.UpdateResult result = client.checkOfficial("1.0.1", 10002);
        if (result != null && result.ok) {
            UpdateClient.Release release = result.release;
            if (release != null) {
                cachedNewRelease = release;
                AppExecutors.runOnMain(() -> notifyLaunchReceivedBody(activity, inspector, release, settings, ui, client));
            }
        }
    }

    /**
     * Overload without an inspector; the result is shown but reported to no one.
     */
    public static void checkManually(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings) {
        checkManually(activity, ui, client, settings, null);
    }

    /**
     * Unlike the launch check, this sends a new request on every call. It posts to the main thread
     * because TaskModal builds a Dialog.
     */
    public static void checkManually(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        if (activity == null || ui == null || client == null) return;
        AppExecutors.runOnMain(() -> startManualCheckBody(activity, ui, client, settings, inspector));
    }

    private static void startManualCheckBody(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        // 发起手动检查,检查过程放在模态对话框(复用下载进度条的模态层)中,完成后再通知结果。
        if (!isHostAlive(activity)) return;
        // Checking modal: cancelable, so it has a Cancel button and the back key works, but it has
        // no progress bar since the check reports no progress.
        TaskModal modal = new TaskModal(activity, ui, R.string.update_checking, true, false);
        // Submitted first and bound afterwards. If the user cancels in between, bindFuture cancels
        // the just-bound Future at once, so the request is still interrupted.
        Object future = AppExecutors.network.submit(() -> fetchManualResultBody(client, modal, activity, ui, settings, inspector));
        modal.bindFuture((Future<?>) future);
    }

    /**
     * Used as the Retry action. It goes back through the public checkManually so the null guards
     * and the main-thread posting apply again.
     */
    private static void checkManuallyBody(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        checkManually(activity, ui, client, settings, inspector);
    }

    /**
     * Called on the network thread; every branch of the result handling runs inside the
     * main-thread lambda.
     */
    private static void fetchManualResultBody(UpdateClient client, TaskModal modal, Activity activity, LayoutHelper ui, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        UpdateClient.UpdateResult result = client.checkOfficial("1.0.1", 10002);
        AppExecutors.runOnMain(() -> {
            // 检查结束:先收掉检查中的对话框。用户已取消就静默丢弃结果。
            modal.finish();
            if (!isHostAlive(activity)) return;
            if (modal.cancelled) return;
            if (result != null && result.ok) {
                UpdateClient.Release latest = result.release;
                // An ok result without a release means the installed version is current. The cache
                // is cleared so a later cachedRelease() or launch replay does not offer an older
                // find.
                if (latest == null) {
                    // 已是最新:缓存置空并明确告诉用户当前版本就是最新版。
                    cachedNewRelease = null;
                    if (inspector != null) inspector.accept(null);
                    DialogHelper.showDialog(ui, null,
                            ui.createText(ui.context.getText(R.string.update_latest), R.dimen.text_body, R.color.text_secondary),
                            0, R.string.ok, false, new DialogActionListener(0, null));
                    return;
                }
                // Caching makes the release visible to cachedRelease() and to the replay branch of
                // checkOnLaunch.
                cachedNewRelease = latest;
                if (inspector != null) inspector.accept(latest);
                show(activity, ui, client, settings, latest);
                return;
            }
            // A cancelled result ends silently. A null result or any other failure falls through
            // to the error alert, whose Retry runs the whole manual check again.
            if (result != null && result.cancelled) return;
            DialogHelper.showAlert(ui, activity.getText(R.string.error_title), activity.getText(R.string.update_check_failed), R.string.retry, false,
                    () -> checkManuallyBody(activity, ui, client, settings, inspector));
        });
    }

    /**
     * Replay path for repeat launch checks. The inspector receives the cached release each time,
     * but only a forced release reopens the dialog; a normal one is not offered twice in one
     * process.
     */
    private static void notifyLaunchForcedBody(Activity activity, Consumer<UpdateClient.Release> inspector, UpdateClient.Release release, LayoutHelper ui, UpdateClient client, AppSettings settings) {
        if (!isHostAlive(activity)) return;
        if (inspector != null) inspector.accept(release);
        if (release.isForce()) show(activity, ui, client, settings, release);
    }

    /**
     * First launch result. Soft releases are reported but not shown. Forced releases are always
     * shown. Others are shown unless skipped today for the same version; for example, skipping
     * version A today still lets version B appear.
     */
    private static void notifyLaunchReceivedBody(Activity activity, Consumer<UpdateClient.Release> inspector, UpdateClient.Release release, AppSettings settings, LayoutHelper ui, UpdateClient client) {
        if (!isHostAlive(activity)) return;
        if (inspector != null) inspector.accept(release);
        if (release.isSoft()) return;
        if (release.isForce() || !isIgnoredToday(settings, release.version)) show(activity, ui, client, settings, release);
    }

    /**
     * Lets other code set or clear the shared cache. Passing null stops checkOnLaunch from
     * replaying anything.
     */
    public static void cacheRelease(UpdateClient.Release release) {
        cachedNewRelease = release;
    }

    public static UpdateClient.Release cachedRelease() {
        return cachedNewRelease;
    }

    /**
     * Checked before any UI work, because network callbacks can land after the activity has
     * finished or been destroyed, and a Dialog must not be built on a dead activity.
     */
    private static boolean isHostAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Missing keys read as empty strings, which can never equal a non-empty date or version. Today
     * comes from LocalDate.now().toString() in ISO form, the same format onLaterClickedBody
     * stores.
     */
    public static boolean isIgnoredToday(AppSettings settings, String version) {
        if (settings == null || version == null || version.isEmpty()) return false;
        String ignoredDate = settings.text(KEY_IGNORED_DATE, "");
        String ignoredVersion = settings.text(KEY_IGNORED_VERSION, "");
        return isIgnoredOnDate(ignoredDate, ignoredVersion, LocalDate.now().toString(), version);
    }

    /**
     * Pure comparison, separated from settings and the clock so it can be called with any date.
     * With a stored pair of (today, A), version A gives true and version B gives false; on the
     * next day both give false.
     */
    public static boolean isIgnoredOnDate(String ignoredDate, String ignoredVersion, String currentDate, String version) {
        return currentDate != null
                && !currentDate.isEmpty()
                && currentDate.equals(ignoredDate)
                && version != null
                && !version.isEmpty()
                && version.equals(ignoredVersion);
    }

    /**
     * Builds the update dialog. It does nothing if the host is gone, ui is null or release is
     * null.
     */
    public static void show(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        if (!isHostAlive(activity) || ui == null || release == null) return;

        Context context = ui.context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The forced flag decides several things: whether back or an outside touch can cancel the
        // dialog, the badge text and color, the extra notice, and whether the checkbox and Later
        // button exist.
        boolean force = release.isForce();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(!force);

        LinearLayout card = ui.createColumn();
        ui.applyPadding(card, R.dimen.space_20, R.dimen.space_20);
        card.setBackground(ui.roundedBackground(R.color.card, R.dimen.radius_dialog));
        ui.applyRadius(card, R.dimen.radius_dialog);

        // Hero banner: a gradient base, then a full-size tint layer, then the icon, text and
        // sticker row on top. The FrameLayout stacks them in the order they are added.
        FrameLayout hero = new FrameLayout(context);
        hero.setBackground(ui.gradientBackground(GradientDrawable.Orientation.TL_BR, new int[]{
                R.color.hero_grad_start, R.color.hero_grad_mid, R.color.hero_grad_end
        }, R.dimen.radius_card));
        ui.applyRadius(hero, R.dimen.radius_card);

        View tint = new View(context);
        tint.setBackground(ui.roundedBackground(R.color.glass_surface_strong, R.dimen.radius_card));
        hero.addView(tint, new FrameLayout.LayoutParams(-1, -1));

        ViewGroup heroRow = ui.createRow();
        ui.applyPadding(heroRow, R.dimen.space_12, R.dimen.space_10);

        ImageView appIcon = new ImageView(context);
        appIcon.setImageResource(R.drawable.ic_app);
        appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ui.applyRadius(appIcon, R.dimen.radius_control);
        // Icon size and margin are resolved from dimension resources to pixels, because
        // LayoutParams take pixel values.
        int iconPx = ui.dimenPx(R.dimen.space_48);
        LinearLayout.LayoutParams iconP = new LinearLayout.LayoutParams(iconPx, iconPx);
        iconP.rightMargin = ui.dimenPx(R.dimen.space_12);
        heroRow.addView(appIcon, iconP);

        LinearLayout heroText = ui.createColumn();
        TextView badge = ui.createText(activity.getString(force ? R.string.update_mode_force : R.string.update_dialog_badge), R.dimen.text_micro, force ? R.color.error : R.color.primary);
        badge.setTypeface(LayoutHelper.boldTypeface);
        heroText.addView(badge);

        // The byte size divided by 1048576 (2^20) gives mebibytes as a double for the format
        // string; for example, 15728640 bytes becomes 15.0.
        TextView version = ui.createBodyText(activity.getString(R.string.update_available,
                release.version,
                release.size / 1048576.0));
        LayoutHelper.applyBodyStyle(version);
        LinearLayout.LayoutParams vP = new LinearLayout.LayoutParams(-1, -2);
        vP.topMargin = ui.dimenPx(R.dimen.space_xxs);
        heroText.addView(version, vP);
        // Width 0 with weight 1 makes the text column take whatever width the fixed-size icon and
        // sticker leave.
        heroRow.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView sticker = new ImageView(context);
        sticker.setImageResource(R.drawable.beatrice_hero);
        sticker.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int stickerPx = ui.dimenPx(R.dimen.space_56);
        LinearLayout.LayoutParams stickerP = new LinearLayout.LayoutParams(stickerPx, stickerPx);
        stickerP.leftMargin = ui.dimenPx(R.dimen.space_sm);
        // 底端对齐
        stickerP.gravity = Gravity.BOTTOM;
        heroRow.addView(sticker, stickerP);
        hero.addView(heroRow, new FrameLayout.LayoutParams(-1, -2));

        // 可滚动的内容区：更新说明较长时可滚动,不撑破弹窗。
        LinearLayout stacked = ui.createColumn();
        // The hero, the forced notice and the notes all go into one column inside the scroll view,
        // so long notes scroll together with the banner.
        ui.addBlock(stacked, hero);
        if (force) {
            TextView forceText = ui.createText(activity.getText(R.string.update_force_notice), R.dimen.text_caption, R.color.error);
            LinearLayout.LayoutParams fP = new LinearLayout.LayoutParams(-1, -2);
            fP.bottomMargin = ui.dimenPx(R.dimen.space_sm);
            stacked.addView(forceText, fP);
        }
        String notes = release.notes;
        // The notes section and its title are skipped when notes are null or empty.
        if (notes != null && !notes.isEmpty()) {
            stacked.addView(ui.createSectionTitle(R.string.update_notes_label));
            TextView notesView = ui.createText(release.notes, R.dimen.text_caption, R.color.text_secondary);
            notesView.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams notesP = new LinearLayout.LayoutParams(-1, -2);
            notesP.bottomMargin = ui.dimenPx(R.dimen.space_sm);
            stacked.addView(notesView, notesP);
        }

        ScrollView notesScroll = new ScrollView(context) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the scroll area at 56% of the available height, measured as AT_MOST so
                // short content stays short. For example, 2000 px gives at most 1120 px; the
                // Math.max guards keep the limit at least 1 px when the height is 0.
                int parentHeight = WindowSizeUtils.availableHeight(ui.context, card);
                int maxNotesHeight = Math.max(1, Math.round(Math.max(1, parentHeight) * 0.56f));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxNotesHeight, MeasureSpec.AT_MOST));
            }
        };
        notesScroll.setVerticalScrollBarEnabled(false);
        notesScroll.setClipToPadding(false);
        // Width -1 and height -2 (match parent, wrap content) let the column grow taller than the
        // capped ScrollView, which is what makes it scroll.
        notesScroll.addView(stacked, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollP = new LinearLayout.LayoutParams(-1, -2);
        scrollP.bottomMargin = ui.dimenPx(R.dimen.space_sm);
        card.addView(notesScroll, scrollP);

        // 强制更新不提供"今日不再提醒"（且无"稍后"按钮），仅普通更新显示复选框。
        CheckBox ignoreToday;
        // Assigned in both branches so ignoreToday is effectively final and can be captured by the
        // Later lambda. It stays null for forced releases, where no Later button exists.
        if (!force) {
            ignoreToday = new CheckBox(context);
            ignoreToday.setText(R.string.update_skip_today);
            ignoreToday.setTextColor(ui.color(R.color.text_secondary));
            ignoreToday.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.dimenFloat(R.dimen.text_caption));
            ignoreToday.setButtonTintList(ColorStateList.valueOf(ui.color(R.color.primary)));
            LinearLayout.LayoutParams cbP = new LinearLayout.LayoutParams(-2, -2);
            cbP.bottomMargin = ui.dimenPx(R.dimen.space_sm);
            card.addView(ignoreToday, cbP);
        } else {
            ignoreToday = null;
        }

        ViewGroup actions = ui.createRow();
        if (!force) {
            // Later has weight 1 next to Update now, so each takes half the row.
            View later = ui.createTextButton(context.getString(R.string.update_dialog_later), 0, () -> onLaterClickedBody(ignoreToday, settings, release, dialog));
            LinearLayout.LayoutParams laterP = new LinearLayout.LayoutParams(0, -2, 1f);
            laterP.rightMargin = ui.dimenPx(R.dimen.space_sm);
            actions.addView(later, laterP);
        }
        // Update now exists in both modes. When forced it is alone in the row, and weight 1 lets
        // it fill the full width.
        View now = ui.createPrimaryButton(R.string.update_dialog_now, R.drawable.ic_download, () -> onUpdateNowClickedBody(dialog, activity, ui, client, settings, release));
        actions.addView(now, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(actions,new LinearLayout.LayoutParams(-1, -2));

        dialog.setContentView(card);
        DialogHelper.applyDialogStyle(ui, dialog, card);
    }

    /**
     * Only a checked box writes the skip. An unchecked Later just dismisses and leaves any earlier
     * stored pair as it was.
     */
    private static void onLaterClickedBody(CheckBox ignoreToday, AppSettings settings, UpdateClient.Release release, Dialog dialog) {
        // 勾选了"今日不再提醒"时记下今天的日期与版本。
        if (ignoreToday != null && ignoreToday.isChecked() && settings != null) {
            settings.putText(KEY_IGNORED_DATE, LocalDate.now().toString());
            // Both keys are written together; isIgnoredOnDate needs the date and the version to
            // match.
            settings.putText(KEY_IGNORED_VERSION, release.version);
        }
        dialog.dismiss();
    }

    private static void onUpdateNowClickedBody(Dialog dialog, Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        // The update dialog is dismissed before the download modal is created, so only the modal
        // is on screen.
        dialog.dismiss();
        downloadAndInstall(activity, ui, client, settings, release);
    }

    /**
     * Entry point for Update now and for every Retry. Each call builds a new TaskModal and submits
     * a new download.
     */
    public static void downloadAndInstall(Activity activity, LayoutHelper ui,
                                           UpdateClient client, AppSettings settings,
                                           UpdateClient.Release release) {
        if (!isHostAlive(activity) || ui == null || client == null || release == null) return;
        // 强制更新不可取消；普通更新可取消。普通更新需提供取消入口，否则下载会无法中止。
        boolean force = release.isForce();
        // A normal update gets a cancelable modal with a Cancel button; a forced one can't be
        // cancelled by the user. Both show the progress bar.
        TaskModal modal = new TaskModal(activity, ui, R.string.update_downloading, !force, true);
        // Bound after submission, as in the manual check, so a cancel that happens first still
        // reaches the Future.
        Object future = AppExecutors.network.submit(() -> runDownloadBody(client, release, activity, modal, force, ui, settings));
        modal.bindFuture((Future<?>) future);
    }

    /**
     * Runs on the network thread. The APK is downloaded into the app cache directory and then
     * verified. Any exception from either step, for any reason, goes to the failure handler on the
     * main thread.
     */
    private static void runDownloadBody(UpdateClient client, UpdateClient.Release release, Activity activity, TaskModal modal, boolean force, LayoutHelper ui, AppSettings settings) {
        try {
            File apk = client.download(release, activity.getCacheDir(), (received, total) -> {
                // Called on the downloading thread; updateProgress drops repeated percentages and
                // posts only real changes to the main thread.
                modal.updateProgress(received, total);
            });
            UpdateInstaller.verify(activity, apk);
            AppExecutors.runOnMain(() -> onDownloadFinishedBody(modal, activity, force, ui, client, settings, release));
        } catch (Exception e) {
            AppExecutors.runOnMain(() -> onDownloadFailedBody(modal, activity, force, ui, client, settings, release));
        }
    }

    /**
     * The modal is closed first on every path. A user-cancelled normal download then ends
     * silently; a forced one has no Cancel button and continues.
     */
    private static void onDownloadFinishedBody(TaskModal modal, Activity activity, boolean force, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        modal.finish();
        if (!isHostAlive(activity)) return;
        if (modal.cancelled && !force) return;

        // With permission already granted, install starts at once. A forced release then reopens
        // its update dialog, which cannot be cancelled.
        if (UpdateInstaller.canInstallPackages(activity)) {
            UpdateInstaller.install(activity);
            // 强制更新:安装后再次弹出更新对话框。
            if (force) {
                show(activity, ui, client, settings, release);
            }
        } else if (force) {
            // 强制更新:不可关闭的权限提示,点击后有权限即安装,并再次弹出更新对话框。
            Dialog again = DialogHelper.showDialog(ui, null,
                    ui.createText(activity.getText(R.string.update_install_permission),
                            R.dimen.text_body, R.color.text_secondary),
                    0, R.string.update_go_permission, false, (shown, view) -> {
                        // Requests the permission and installs only if permission() reports it
                        // granted. In either case the forced update dialog is shown again.
                        if (UpdateInstaller.permission(activity)) UpdateInstaller.install(activity);
                        show(activity, ui, client, settings, release);
                        return true;
                    });
            // Back and an outside touch are disabled, so the forced flow cannot be closed at this
            // prompt.
            again.setCancelable(false);
            again.setCanceledOnTouchOutside(false);
        } else {
            // 普通下载：提示前往开启「安装未知应用」权限。
            DialogHelper.showAlert(ui, null,
                    activity.getText(R.string.update_install_permission),
                    R.string.update_go_permission, false, () -> showVerifiedInstallPromptBody(activity, ui));
        }
    }

    /**
     * Installs only when permission() reports the install permission is available; otherwise the
     * tap does nothing.
     */
    private static void installIfPermittedBody(Activity activity) {
        if (UpdateInstaller.permission(activity)) UpdateInstaller.install(activity);
    }

    /**
     * Used for normal updates and by openInstallPrompt.
     */
    private static void showVerifiedInstallPromptBody(Activity activity, LayoutHelper ui) {
        // 请求安装权限,再提示安装包已校验,点击后安装。
        UpdateInstaller.permission(activity);
        DialogHelper.showAlert(ui, null,
                activity.getText(R.string.update_verified),
                R.string.update_install, false, () -> installIfPermittedBody(activity));
    }

    /**
     * Runs on the main thread after any download or verification exception.
     */
    private static void onDownloadFailedBody(TaskModal modal, Activity activity, boolean force, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        modal.finish();
        if (!isHostAlive(activity)) return;
        // 若用户主动取消，modal 已被标记，下面用 force 判断是否需要弹“重试”提示。
        if (modal.cancelled && !force) return;
        // A forced failure shows a dialog with Retry only, which cannot be cancelled. Each Retry
        // starts over through downloadAndInstall with a new modal.
        if (force) {
            // 强制更新失败：不可取消；弹窗仅提供“重试”。
            Dialog failDialog = DialogHelper.showDialog(ui, null, ui.createText(activity.getText(R.string.update_failed), R.dimen.text_body, R.color.text_secondary), 0, R.string.retry, false,
                    (shown, view) -> {
                        downloadAndInstall(activity, ui, client, settings, release);
                        return true;
                    });
            failDialog.setCancelable(false);
            failDialog.setCanceledOnTouchOutside(false);
        } else {
            // 普通更新失败：允许手动取消/重试。
            DialogHelper.showAlert(ui, null, ui.context.getText(R.string.update_failed), R.string.retry, false, () -> downloadAndInstall(activity, ui, client, settings, release));
        }
    }

    /** Downloads, verifies and installs the release: the retry step of a failed download. */
    public static void launch(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        downloadAndInstall(activity, ui, client, settings, release);
    }

    /** Asks for the install permission, then offers to install the verified package. */
    public static void openInstallPrompt(Activity activity, LayoutHelper ui) {
        showVerifiedInstallPromptBody(activity, ui);
    }

    // The steps under the names the dispatch classes (PromptTask, DialogTask, ...) call.

    static void checkManuallyAndNotify(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        // Package-level delegates: each forwards unchanged to its Body method, so the behavior
        // lives in one place.
        checkManuallyBody(activity, ui, client, settings, inspector);
    }

    static void startManualCheck(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        startManualCheckBody(activity, ui, client, settings, inspector);
    }

    static void fetchReleaseInBackground(UpdateClient client, TaskModal modal, Activity activity, LayoutHelper ui, AppSettings settings, Consumer<UpdateClient.Release> inspector) {
        fetchManualResultBody(client, modal, activity, ui, settings, inspector);
    }

    static void onLaunchReleaseReceived(Activity activity, Consumer<UpdateClient.Release> inspector, UpdateClient.Release release, AppSettings settings, LayoutHelper ui, UpdateClient client) {
        notifyLaunchReceivedBody(activity, inspector, release, settings, ui, client);
    }

    static void onLaunchReleaseForced(Activity activity, Consumer<UpdateClient.Release> inspector, UpdateClient.Release release, AppSettings settings, LayoutHelper ui, UpdateClient client) {
        notifyLaunchForcedBody(activity, inspector, release, ui, client, settings);
    }

    static void onUpdateNowClicked(Dialog dialog, Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        onUpdateNowClickedBody(dialog, activity, ui, client, settings, release);
    }

    static void runDownloadTask(TaskModal modal, Activity activity, boolean force, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        // Reorders its arguments into runDownloadBody's parameter order.
        runDownloadBody(client, release, activity, modal, force, ui, settings);
    }

    static void onDownloadFinished(TaskModal modal, Activity activity, boolean force, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        onDownloadFinishedBody(modal, activity, force, ui, client, settings, release);
    }

    static void onDownloadFailed(TaskModal modal, Activity activity, boolean force, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        onDownloadFailedBody(modal, activity, force, ui, client, settings, release);
    }

    static void installIfPermitted(Activity activity) {
        installIfPermittedBody(activity);
    }

    /** The forced permission prompt's button: install if permitted, then show the update again. */
    static boolean installAndShow(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release, Dialog dialog, TextView button) {
        // Same steps as the inline lambda on the forced permission prompt. Returning true matches
        // that lambda's result.
        if (UpdateInstaller.permission(activity)) UpdateInstaller.install(activity);
        show(activity, ui, client, settings, release);
        return true;
    }

    /** The forced failure dialog's button: download again. */
    static boolean retryDownload(Activity activity, LayoutHelper ui, UpdateClient client, AppSettings settings, UpdateClient.Release release, Dialog dialog, TextView button) {
        // Same as the forced failure dialog's Retry lambda: starts a new download with a new
        // modal.
        downloadAndInstall(activity, ui, client, settings, release);
        return true;
    }

    /**
     * Prevents instances; every member used from outside is static.
     */
    private AppUpdatePrompt() {}

    /**
     * Modal dialog tied to one background Future. cancelled is set by the Cancel button, by the
     * back key when cancelable, by a dismissal not started by finish, or by the host activity
     * being destroyed. closed makes teardown happen only once.
     */
    public static final class TaskModal {
        /** 已取消(取消按钮、对话框关闭或宿主销毁时置位)。 */
        volatile boolean cancelled;
        private final Activity host;
        private final Dialog dialog;
        private final TextView hint;
        private final View progressFill, progressRemain; // 进度条的"已填充"段与"剩余"段,据 weight 分配
        /**
         * Starts at -1, which no real percentage equals, so the first progress report always gets
         * through.
         */
        private final AtomicInteger lastPercent = new AtomicInteger(-1);
        /**
         * Set at the start of finish, before the dismiss. The dismiss listener reads it to tell
         * finish's own dismissal from a user dismissal.
         */
        private volatile boolean closed;
        /**
         * Can be set after cancel has already run; bindFuture handles that order.
         */
        private volatile Future<?> future;

        /**
         * Registered on the Application, so it sees every activity's destruction. Only the host's
         * destruction triggers cancel.
         */
        private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity act) {
                // Compared by identity; destroying any other activity is ignored.
                if (act == host) TaskModal.this.cancel();
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        };

        /**
         * cancelable controls both the back key and the Cancel button; an outside touch never
         * closes the modal. showProgress adds the weighted progress bar.
         */
        public TaskModal(Activity act, LayoutHelper ui, int hintRes, boolean cancelable, boolean showProgress) {
            host = act;
            Context ctx = ui.context;
            dialog = new android.app.Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            // A back-key dismissal cancels the task. When finish dismisses, closed is already
            // true, so no cancel follows.
            dialog.setOnDismissListener(d -> { if (!closed) cancel(); });

            Application application = act.getApplication();
            // Registered here and removed in finish.
            if (application != null) application.registerActivityLifecycleCallbacks(lifecycle);

            LinearLayout layout2 = ui.createColumn();
            layout2.setGravity(Gravity.CENTER_HORIZONTAL);
            ui.applyPadding(layout2, R.dimen.space_20, R.dimen.space_20);
            layout2.setBackground(ui.roundedBackground(R.color.card, R.dimen.radius_dialog));
            ui.applyRadius(layout2, R.dimen.radius_dialog);

            ProgressBar progress = new ProgressBar(ctx);
            // The spinner never stops. Real progress is shown by the hint text and the weighted
            // bar.
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(ui.color(R.color.primary)));
            int size = ui.dimenPx(R.dimen.touch_min);
            layout2.addView(progress, new LinearLayout.LayoutParams(size, size));

            hint = ui.createText(act.getText(hintRes), R.dimen.text_body, R.color.text_secondary);
            LayoutHelper.applyBodyStyle(hint);
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintP = new LinearLayout.LayoutParams(-1, -2);
            hintP.topMargin = ui.dimenPx(R.dimen.space_12);
            // The bottom margin is added only when a progress bar or Cancel button follows the
            // hint.
            if (showProgress || cancelable) hintP.bottomMargin = ui.dimenPx(R.dimen.space_12);
            layout2.addView(hint, hintP);

            if (showProgress) {
                FrameLayout track = new FrameLayout(ctx);
                track.setBackground(ui.roundedBackground(R.color.outline_soft, R.dimen.radius_pill));
                ViewGroup row = ui.createRow();
                int height = ui.dimenPx(R.dimen.progress_height);
                View fill = new View(ctx);
                fill.setBackground(ui.roundedBackground(R.color.primary, R.dimen.radius_pill));
                View remain = new View(ctx);
                // The starting weights of 0.03 and 0.97 keep a sliver of fill visible before the
                // first update, matching the 3% floor in updateProgress.
                row.addView(fill, new LinearLayout.LayoutParams(0, height, 0.03f));
                row.addView(remain, new LinearLayout.LayoutParams(0, height, 0.97f));
                track.addView(row, new FrameLayout.LayoutParams(-1, height));
                progressFill = fill;
                progressRemain = remain;
                LinearLayout.LayoutParams trackP = new LinearLayout.LayoutParams(-1, height);
                if (cancelable) trackP.bottomMargin = ui.dimenPx(R.dimen.space_12);
                layout2.addView(track, trackP);
            } else {
                progressFill = null;
                progressRemain = null;
            }

            if (cancelable) {
                layout2.addView(ui.createTextButton(ctx.getString(R.string.cancel), 0, this::cancel), new LinearLayout.LayoutParams(-1, -2));
            }
            dialog.setContentView(layout2);
            DialogHelper.applyDialogStyle(ui, dialog, layout2);
        }

        /**
         * Covers a cancel that happened before binding: the new Future is cancelled at once with
         * interruption.
         */
        public void bindFuture(Future<?> f) {
            future = f;
            if (cancelled && f != null) f.cancel(true);
        }

        /**
         * Order matters: the flag is set before the Future is cancelled and the modal finished, so
         * callbacks already posted see cancelled. Repeat calls reach finish's early return.
         */
        public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(true);
            finish();
        }

        public void finish() {
            // Guard that makes finish idempotent, so both the result handler and cancel can call
            // it.
            if (closed) return;
            closed = true;
            // Dismissing can throw if the window is already gone. The throwable is swallowed so
            // unregistering the lifecycle callback still runs.
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Throwable ignored) {}
            Application application = host.getApplication();
            if (application != null) application.unregisterActivityLifecycleCallbacks(lifecycle);
        }

        /**
         * Called from the download thread. An unknown or zero total is skipped. For example,
         * 5242880 of 10485760 gives 50; received is clamped, so a count past total shows 100, not
         * more.
         */
        public void updateProgress(long received, long total) {
            if (closed || cancelled || total <= 0) return;
            long clamped = Math.max(0, Math.min(received, total));
            int percent = (int) Math.min(100, Math.max(0, clamped * 100 / total));
            // getAndSet records the new percentage and returns the old one; an unchanged value
            // posts nothing, so the main thread gets at most one post per change.
            if (lastPercent.getAndSet(percent) == percent) return;
            AppExecutors.runOnMain(() -> {
                // State is checked again on the main thread, because the modal may have closed or
                // been cancelled after the post was queued.
                if (closed || cancelled || !isHostAlive(host)) return;
                hint.setText(host.getString(R.string.update_downloading_progress, percent));
                if (progressFill != null && progressRemain != null) {
                    // weight 0 会隐藏分段，最小给 3%，并随真实进度更新。
                    float percentWeight = Math.max(0.03f, Math.min(1f, percent / 100f));
                    LinearLayout.LayoutParams buildGrad = (LinearLayout.LayoutParams) progressFill.getLayoutParams();
                    LinearLayout.LayoutParams aP = (LinearLayout.LayoutParams) progressRemain.getLayoutParams();
                    buildGrad.weight = percentWeight;
                    // The two weights always add up to 1; for example, 40% gives fill 0.4 and
                    // remain 0.6, and 100% gives remain 0.
                    aP.weight = Math.max(0f, 1f - percentWeight);
                    // setLayoutParams is called again after changing the weights so the row lays
                    // itself out with the new values.
                    progressFill.setLayoutParams(buildGrad);
                    progressRemain.setLayoutParams(aP);
                }
            });
        }
    }
}
