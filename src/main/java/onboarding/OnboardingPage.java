/*
 * Builds and runs a five-step onboarding pager: welcome, overlay permission, notification
 * permission, API settings and model packs. The constructor creates every page view up front and
 * stacks them in one container, where only the current page is visible. goToPage clamps the
 * target, saves the API fields when leaving the API page, then calls showPage, which swaps or
 * animates pages and refreshes the header, buttons, progress bar and permission chips. Slow work
 * (settings saves, model-list fetches, model-status checks) is sent to the io or network
 * executors, with fields such as fetchingModels, downloadActive, destroyed and pendingSave
 * tracking those jobs between the UI and background threads.
 */
package onboarding;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import support.ActivityTask;
import app.concurrent.AppExecutors;
import app.host.HostActivity;
import compat.ResourceHolder;
import app.ui2.DispatchRunnable;
import app.history.ConfirmListener;
import app.overlay.ControlClickListener;
import app.task.ThreeArgRunnable;
import app.translate.ChatTranslationClient;
import app.ui.LayoutHelper;
import app.ui.MotionUtils;
import app.ui.SheetDialogs;
import app.ui.StatusChip;
import app.ui.ViewHost;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.PipelineError;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 온보딩 화면.
 */
public final class OnboardingPage implements ViewHost {
    /**
     * Page indices run from 0 to TOTAL_PAGES - 1 and index the pages array directly, so adding a
     * page means raising this count and giving the new page a constant below it.
     */
    private static final int TOTAL_PAGES = 5;
    private static final int PAGE_WELCOME = 0;
    private static final int PAGE_OVERLAY = 1;
    private static final int PAGE_NOTIFICATION = 2;
    private static final int PAGE_API = 3;
    private static final int PAGE_MODELS = 4;

    public final HostActivity host;
    public final LayoutHelper ui;
    public final Runnable onFinish;
    public final FrameLayout root;
    public final FrameLayout pagesContainer;
    public final View progressFill;
    public final TextView stepIndicator;
    public final TextView skipButton;
    public final TextView prevButton;
    public final TextView nextButton;

    /**
     * One root view per page, filled in the constructor and never replaced. showPage and the
     * constructor's loop walk all TOTAL_PAGES slots, so no slot may stay null.
     */
    public final View[] pages = new View[TOTAL_PAGES];

    // 권한 페이지 상태
    public StatusChip overlayStatus;
    /**
     * Button text is switched between the granted label and the request label by
     * refreshPermissionStatus.
     */
    public TextView overlayAction;
    public StatusChip notificationStatus;
    public TextView notificationAction;

    // API 페이지 상태
    public EditText apiKeyInput;
    public EditText baseUrlInput;
    public EditText modelInput;
    public TextView fetchModelsButton;
    public TextView testButton;
    public StatusChip testResult;
    public boolean apiKeyVisible;
    /**
     * The testing and fetchingModels flags are plain booleans, not atomics, so they should only be
     * read and written on the UI thread. fetchModels checks fetchingModels to reject a second
     * request while one is running.
     */
    public boolean testing;
    public boolean fetchingModels;

    // 모델 페이지 상태
    public StatusChip jaPackStatus;
    public TextView jaPackMissing;
    public TextView downloadButton;
    public FrameLayout jaPackContainer;
    public TextView jaPackError;
    /**
     * Only showPage assigns this field, and it does so before the page swap, so each later step in
     * showPage reads the new index.
     */
    public int currentPage = PAGE_WELCOME;

    public String statusText = "";
    /**
     * Starts as an empty list rather than null, so code that reads it before any fetch finishes
     * sees zero names.
     */
    public List<String> modelNames = Collections.emptyList();

    /**
     * Atomic because the download state is set by background work and read on the UI thread, for
     * example by onReset when deciding whether to cancel.
     */
    public final AtomicBoolean downloadActive = new AtomicBoolean(false);
    /**
     * Set once by onReset and never cleared; it marks the page as torn down after reset.
     */
    public boolean destroyed;
    /**
     * The last save queued by saveApiSettings. Finishing waits for it, so onboarding is never
     * marked complete before the API key and provider fields are written.
     */
    public volatile Future<?> pendingSave;

    /**
     * The host must really be a MainActivity, because it is cast to one here and again in
     * refreshPermissionStatus and getModelManager; any other HostActivity throws
     * ClassCastException.
     */
    public OnboardingPage(HostActivity host, ActivityTask onFinish) {
        this.host = host;
        this.onFinish = onFinish;
        Context context = (MainActivity) host;
        ui = new LayoutHelper(context);
        root = new FrameLayout(context);
        ViewGroup shell = ui.createRoot();
        // The -1 and -2 layout values are MATCH_PARENT and WRAP_CONTENT throughout this
        // constructor.
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));

        // ── 헤더: step indicator + skip ──
        LinearLayout header = ui.createRow();
        ui.applyPadding(header, R.dimen.space_md, R.dimen.space_10);
        stepIndicator = ui.createBodyText("");
        LayoutHelper.applyEmphasis(stepIndicator);
        stepIndicator.setTypeface(LayoutHelper.boldTypeface);
        // Width 0 with weight 1 lets the step indicator take all the header width the skip button
        // leaves free, pushing skip to the right edge.
        header.addView(stepIndicator, new LinearLayout.LayoutParams(0, -2, 1f));
        skipButton = ui.createText(context.getText(R.string.skip), R.dimen.text_caption, R.color.text_secondary);
        ui.applyPadding(skipButton, R.dimen.space_sm, R.dimen.space_xs);
        skipButton.setBackground(ui.withRipple(ui.roundedBackground(R.color.transparent, R.dimen.radius_pill)));
        LayoutHelper.setClickAction(skipButton, new OnboardingTask(this, 0));
        header.addView(skipButton, new LinearLayout.LayoutParams(-2, -2));
        shell.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // ── 페이저 컨테이너 ──
        pagesContainer = new FrameLayout(context);
        // Height 0 with weight 1 makes the page area fill whatever vertical space the header and
        // bottom bar leave.
        shell.addView(pagesContainer, new LinearLayout.LayoutParams(-1, 0, 1f));

        // ── 하단: 진행 바 + 네비게이션 ──
        LinearLayout bottom = ui.createColumn();
        bottom.setBackground(ui.roundedBackground(R.color.glass_nav_bg, 0));
        ui.applyPadding(bottom, R.dimen.space_md, R.dimen.space_12);

        // 진행 바
        FrameLayout progressTrack = new FrameLayout(context);
        progressTrack.setBackground(ui.roundedBackground(R.color.outline_soft, R.dimen.radius_pill));
        progressFill = new View(context);
        progressFill.setBackground(ui.roundedBackground(R.color.primary, R.dimen.radius_pill));
        // The bar is at least 4 px tall even if the dimension resolves smaller, so the track stays
        // visible on low-density screens.
        int barHeight = Math.max(4, ui.dimenPx(R.dimen.progress_height));
        // The fill starts at zero width; its width is set later from the track size in the
        // runnable that showPage posts.
        progressTrack.addView(progressFill, new FrameLayout.LayoutParams(0, barHeight));
        LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(-1, barHeight);
        trackLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        bottom.addView(progressTrack, trackLp);

        // 네비게이션 버튼
        LinearLayout navRow = ui.createRow();
        prevButton = ui.createSecondaryButton(
            context.getString(R.string.prev), 0, new OnboardingTask(this, 1));
        LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(0, -2, 1f);
        prevLp.rightMargin = ui.dimenPx(R.dimen.space_sm);
        navRow.addView(prevButton, prevLp);
        nextButton = ui.createPrimaryButton(
            context.getString(R.string.onboarding_start), 0, new OnboardingTask(this, 2));
        // With weights 1 and 1.5 the next button gets 1.5 / 2.5 = 60% of the row width (minus
        // prev's right margin), and prev gets 40%.
        navRow.addView(nextButton, new LinearLayout.LayoutParams(0, -2, 1.5f));
        bottom.addView(navRow, new LinearLayout.LayoutParams(-1, -2));
        shell.addView(bottom, new LinearLayout.LayoutParams(-1, -2));

        // ── 페이지 콘텐츠 생성 ──
        LinearLayout welcomePage = createPageLayout(R.drawable.onboarding_1,
            R.string.onboarding_1_title, R.string.onboarding_1_desc);
        LinearLayout welcomeContent = ui.createColumn();
        addPointRow(welcomeContent, R.drawable.ic_translate, R.string.onboarding_1_point_1);
        welcomeContent.addView(ui.createDivider());
        addPointRow(welcomeContent, R.drawable.ic_auto, R.string.onboarding_1_point_2);
        welcomeContent.addView(ui.createDivider());
        addPointRow(welcomeContent, R.drawable.ic_key, R.string.onboarding_1_point_3);
        welcomePage.addView(welcomeContent, new LinearLayout.LayoutParams(-1, -2));
        // Each page is wrapped in a scroll container so tall content stays reachable on small
        // screens.
        pages[PAGE_WELCOME] = ui.wrapScroll(welcomePage);

        LinearLayout overlayPage = createPageLayout(R.drawable.onboarding_2,
            R.string.onboarding_2_title, R.string.onboarding_2_desc);
        LinearLayout overlayContent = ui.createColumn();
        overlayStatus = new StatusChip(context);
        LinearLayout.LayoutParams ovStLp = new LinearLayout.LayoutParams(-2, -2);
        ovStLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        overlayContent.addView(overlayStatus, ovStLp);
        overlayAction = ui.createPrimaryButton(R.string.onboarding_2_action, 0, new OnboardingTask(this, 5));
        overlayContent.addView(overlayAction, new LinearLayout.LayoutParams(-1, -2));
        overlayPage.addView(overlayContent, new LinearLayout.LayoutParams(-1, -2));
        pages[PAGE_OVERLAY] = ui.wrapScroll(overlayPage);

        LinearLayout notifPage = createPageLayout(R.drawable.onboarding_3,
            R.string.onboarding_3_title, R.string.onboarding_3_desc);
        LinearLayout notifContent = ui.createColumn();
        notificationStatus = new StatusChip(context);
        LinearLayout.LayoutParams ntStLp = new LinearLayout.LayoutParams(-2, -2);
        ntStLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        notifContent.addView(notificationStatus, ntStLp);
        notificationAction = ui.createPrimaryButton(R.string.onboarding_3_action, 0, new OnboardingTask(this, 9));
        notifContent.addView(notificationAction, new LinearLayout.LayoutParams(-1, -2));
        notifPage.addView(notifContent, new LinearLayout.LayoutParams(-1, -2));
        pages[PAGE_NOTIFICATION] = ui.wrapScroll(notifPage);

        LinearLayout apiPage = createPageLayout(R.drawable.onboarding_4,
            R.string.onboarding_4_title, R.string.onboarding_4_desc);
        LinearLayout apiContent = ui.createColumn();

        apiContent.addView(createFieldLabel(R.string.settings_api_key));
        LinearLayout keyRow = ui.createRow();
        apiKeyInput = ui.createInput(R.string.settings_api_key_hint, "");
        // The key starts masked as a password field; the eye button added next is wired through
        // ControlClickListener with selector 1.
        apiKeyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyRow.addView(apiKeyInput, new LinearLayout.LayoutParams(0, -2, 1f));
        View visibilityToggle = ui.createIconButton(R.drawable.ic_eye_off, R.color.text_secondary, 0, null);
        visibilityToggle.setOnClickListener(new ControlClickListener(1, this, visibilityToggle));
        LinearLayout.LayoutParams tProp = new LinearLayout.LayoutParams(
            ui.dimenPx(R.dimen.touch_min), ui.dimenPx(R.dimen.touch_min));
        tProp.leftMargin = ui.dimenPx(R.dimen.space_xs);
        keyRow.addView(visibilityToggle, tProp);
        ui.addBlock(apiContent, keyRow);

        apiContent.addView(createFieldLabel(R.string.settings_base_url));
        // The base URL and model fields are prefilled with default values, so saving without edits
        // still writes a non-empty URL and model.
        baseUrlInput = ui.createInput(R.string.settings_base_url_hint, "https://api.deepseek.com");
        baseUrlInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI
            | InputType.TYPE_CLASS_TEXT);
        ui.addBlock(apiContent, baseUrlInput);

        apiContent.addView(createFieldLabel(R.string.settings_model_name));
        LinearLayout modelRow = ui.createRow();
        modelInput = ui.createInput(R.string.settings_model_name_hint, "deepseek-chat");
        modelInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        modelRow.addView(modelInput, new LinearLayout.LayoutParams(0, -2, 1f));
        fetchModelsButton = ui.createTextButton(R.string.settings_fetch_models, 0, new OnboardingTask(this, 6));
        ui.styleCompact(fetchModelsButton);
        LinearLayout.LayoutParams fetchLp = new LinearLayout.LayoutParams(-2, -2);
        fetchLp.leftMargin = ui.dimenPx(R.dimen.space_xs);
        modelRow.addView(fetchModelsButton, fetchLp);
        ui.addBlock(apiContent, modelRow);

        testButton = ui.createOutlinedButton(
            context.getString(R.string.onboarding_4_test), 0, new OnboardingTask(this, 7));
        apiContent.addView(testButton, new LinearLayout.LayoutParams(-1, -2));
        testResult = new StatusChip(context);
        // The test result chip stays hidden until a connection test shows it, and keeps up to
        // three lines so long error text wraps rather than stretches.
        testResult.setVisibility(View.GONE);
        testResult.setMaxLines(3);
        testResult.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams testLp = new LinearLayout.LayoutParams(-1, -2);
        testLp.topMargin = ui.dimenPx(R.dimen.space_10);
        apiContent.addView(testResult, testLp);
        apiPage.addView(apiContent, new LinearLayout.LayoutParams(-1, -2));
        pages[PAGE_API] = ui.wrapScroll(apiPage);

        LinearLayout modelsPage = createPageLayout(R.drawable.onboarding_5,
            R.string.onboarding_5_title, R.string.onboarding_5_desc);
        ViewGroup modelsContent = ui.createColumn();

        // 일본어 팩 카드 (다운로드 가능)
        ViewGroup jaCard = ui.createColumn();
        ui.applyPadding(jaCard, R.dimen.space_14, R.dimen.space_12);
        ViewGroup jaHeaderRow = ui.createRow();
        ViewGroup jaTextColumn = ui.createColumn();
        TextView jaTitle = ui.createLabel(R.string.onboarding_5_ja_pack);
        jaTitle.setTypeface(LayoutHelper.boldTypeface);
        jaTextColumn.addView(jaTitle);
        jaPackMissing = ui.createCaption(R.string.home_ja_pack_missing);
        LayoutHelper.applyEmphasis(jaPackMissing);
        LinearLayout.LayoutParams jaMissLp = new LinearLayout.LayoutParams(-1, -2);
        jaMissLp.topMargin = ui.dimenPx(R.dimen.space_xxs);
        jaTextColumn.addView(jaPackMissing, jaMissLp);
        jaHeaderRow.addView(jaTextColumn, new LinearLayout.LayoutParams(0, -2, 1f));

        jaPackStatus = new StatusChip(context);
        jaPackStatus.updateStatus(StatusChip.ChipStatus.NEUTRAL, context.getText(R.string.not_installed));
        jaHeaderRow.addView(jaPackStatus, new LinearLayout.LayoutParams(-2, -2));
        jaCard.addView(jaHeaderRow, new LinearLayout.LayoutParams(-1, -2));

        jaPackContainer = new FrameLayout(context);
        // The download progress container and the error text both start hidden, so the Japanese
        // card first shows only its title, missing note, status chip and download button.
        jaPackContainer.setVisibility(View.GONE);
        LinearLayout.LayoutParams progLp = new LinearLayout.LayoutParams(-1, -2);
        progLp.topMargin = ui.dimenPx(R.dimen.space_sm);
        jaCard.addView(jaPackContainer, progLp);

        jaPackError = ui.createText("", R.dimen.text_caption, R.color.error);
        jaPackError.setMaxLines(3);
        jaPackError.setVisibility(View.GONE);
        LinearLayout.LayoutParams errLp = new LinearLayout.LayoutParams(-1, -2);
        errLp.topMargin = ui.dimenPx(R.dimen.space_xs);
        jaCard.addView(jaPackError, errLp);

        downloadButton = ui.createPrimaryButton(R.string.onboarding_5_download, R.drawable.ic_download, new OnboardingTask(this, 8));

        LinearLayout.LayoutParams dlLp = new LinearLayout.LayoutParams(-1, -2);
        dlLp.topMargin = ui.dimenPx(R.dimen.space_10);
        jaCard.addView(downloadButton, dlLp);
        modelsContent.addView(jaCard, new LinearLayout.LayoutParams(-1, -2));
        modelsContent.addView(ui.createDivider());

        // 한국어/영어 팩 (설치 완료 표시)
        modelsContent.addView(createPackRow(R.string.onboarding_5_ko_pack));
        modelsContent.addView(ui.createDivider());
        modelsContent.addView(createPackRow(R.string.onboarding_5_en_pack));

        modelsPage.addView(modelsContent, new LinearLayout.LayoutParams(-1, -2));
        pages[PAGE_MODELS] = ui.wrapScroll(modelsPage);


        // Every page is added at full size and hidden, so pages overlap in the FrameLayout and
        // visibility alone decides which one shows.
        for (int idx = 0; idx < TOTAL_PAGES; idx++) {
            pages[idx].setVisibility(View.GONE);
            pagesContainer.addView(pages[idx], new FrameLayout.LayoutParams(-1, -1));
        }

        // Show first page without animation
        showPage(PAGE_WELCOME, true, false);

        // A background job starts right after construction on the io executor; UI changes from it
        // must be posted back to the main thread.
        AppExecutors.io.execute(new OnboardingTask(this, 4));
    }

    @Override
    public View getHostView() {
        return root;
    }

    @Override
    public void onEnter() {
        // Refreshing on enter picks up permissions granted in system settings while the user was
        // away, and the io job queued next (selector 3) is the same one showPage queues when the
        // models page opens.
        refreshPermissionStatus();
        AppExecutors.io.execute(new OnboardingTask(this, 3));
    }

    @Override
    public boolean isBlocking() {
        // This is the back action: on any page after welcome it steps back one page and returns
        // true to consume the event. On welcome it returns false and lets the host handle back.
        // Stepping back from the API page saves its fields through goToPage.
        if (currentPage > PAGE_WELCOME) {
            goToPage(currentPage - 1, false);
            return true;
        }
        return false;
    }

    @Override
    public void onReset() {
        // destroyed is set before any cancel call, so background callbacks that check it see the
        // page as gone. Downloads are cancelled only when one is marked active, so a reset with no
        // download in flight leaves the model manager alone.
        destroyed = true;
        ModelManager mm = getModelManager();
        if (mm != null && downloadActive.get()) {
            mm.cancelAll();
        }
    }

    // ─── Page navigation ─────────────────────────────────────────

    public void showPage(int targetIndex, boolean forward, boolean animate) {
        // The old page must be read before currentPage changes; without animation it is left null
        // so the loop below just sets visibility.
        View oldPage = animate ? pages[currentPage] : null;
        currentPage = targetIndex;
        View newPage = pages[currentPage];

        // Animation runs only when asked and when the page really changes; otherwise, as in the
        // constructor's first call, every page is hidden except the current one.
        if (animate && oldPage != null && oldPage != newPage) {
            MotionUtils.animateSharedAxis(oldPage, newPage, forward, null);
        } else {
            for (int idx = 0; idx < TOTAL_PAGES; idx++) {
                pages[idx].setVisibility(idx == currentPage ? View.VISIBLE : View.GONE);
            }
        }

        // step indicator
        stepIndicator.setText(ui.context.getString(R.string.onboarding_step_indicator, currentPage + 1, TOTAL_PAGES));

        // nav buttons
        prevButton.setVisibility(currentPage == PAGE_WELCOME ? View.GONE : View.VISIBLE);
        // The step indicator is formatted with currentPage + 1 and TOTAL_PAGES, so the API page
        // (index 3) passes 4 and 5. Prev is hidden only on the first page, and skip is hidden on
        // both the first and last page.
        skipButton.setVisibility((currentPage == PAGE_WELCOME || currentPage == TOTAL_PAGES - 1)
            ? View.GONE : View.VISIBLE);

        // next button text
        if (currentPage == PAGE_WELCOME) {
            // The primary button reads start on welcome, finish on the last page and next on every
            // page in between.
            nextButton.setText(R.string.onboarding_start);
        } else if (currentPage == TOTAL_PAGES - 1) {
            nextButton.setText(R.string.onboarding_finish);
        } else {
            nextButton.setText(R.string.next);
        }

        // progress bar
        View track = (View) progressFill.getParent();
        // The progress update is posted to the track's message queue rather than run inline, so it
        // runs after this call returns. The null check skips it if the fill has no parent.
        if (track != null) {
            track.post(new DispatchRunnable(12,
                this,
                track));
        }

        refreshPermissionStatus();
        // Opening the models page queues the same io job as onEnter (selector 3), so the Japanese
        // pack status is checked each time the user arrives there.
        if (currentPage == PAGE_MODELS) {
            AppExecutors.io.execute(new OnboardingTask(this, 3));
        }
    }

    // ─── Shared widgets ──────────────────────────────────────────

    public LinearLayout createPageLayout(int drawableRes, int titleRes, int descRes) {
        // Lays out one page as a centered square illustration, a bold title and a secondary-color
        // description; callers append their own controls below.
        LinearLayout page = ui.createColumn();
        ui.applyPadding(page, R.dimen.space_md, R.dimen.space_sm);

        // Illustration image
        int imageSize = ui.dimenPx(R.dimen.onboarding_art_size);
        ImageView image = new ImageView(ui.context);
        image.setImageResource(drawableRes);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageLp.gravity = Gravity.CENTER_HORIZONTAL;
        imageLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        page.addView(image, imageLp);

        // Title
        TextView title = ui.createText(ui.context.getText(titleRes), R.dimen.text_title, R.color.text_primary);
        title.setTypeface(LayoutHelper.boldTypeface);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.bottomMargin = ui.dimenPx(R.dimen.space_xs);
        page.addView(title, titleLp);

        // Description
        TextView desc = ui.createText(ui.context.getText(descRes), R.dimen.text_body, R.color.text_secondary);

        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.bottomMargin = ui.dimenPx(R.dimen.space_md);
        page.addView(desc, descLp);

        return page;
    }

    /**
     * Adds one icon-plus-text row to the given column; the text takes all width after the
     * fixed-size icon and its margin.
     */
    public void addPointRow(LinearLayout container, int iconRes, int textRes) {
        LinearLayout row = ui.createRow();
        row.setPadding(0, ui.dimenPx(R.dimen.space_10),
            0, ui.dimenPx(R.dimen.space_10));
        ImageView icon = ui.createIcon(iconRes, R.color.text_secondary, R.dimen.icon_md);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
            ui.dimenPx(R.dimen.icon_md), ui.dimenPx(R.dimen.icon_md));
        iconLp.rightMargin = ui.dimenPx(R.dimen.space_12);
        row.addView(icon, iconLp);
        TextView text = ui.createLabel(textRes);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        container.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The label carries its own layout params, so callers can add it with a plain addView and
     * still get the bottom margin.
     */
    public TextView createFieldLabel(int textRes) {
        TextView field = ui.createCaption(textRes);
        field.setTypeface(LayoutHelper.boldTypeface);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = ui.dimenPx(R.dimen.space_xs);
        field.setLayoutParams(lp);
        return field;
    }

    /**
     * Builds a row whose chip always reads installed with OK status; no other state is checked.
     */
    public LinearLayout createPackRow(int labelRes) {
        LinearLayout row = ui.createRow();
        ui.applyPadding(row, R.dimen.space_14, R.dimen.space_10);
        row.addView(ui.createLabel(labelRes), new LinearLayout.LayoutParams(0, -2, 1f));
        StatusChip chip = new StatusChip(ui.context);
        chip.updateStatus(StatusChip.ChipStatus.OK, ui.context.getText(R.string.installed));
        row.addView(chip, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    // ─── Actions ──────────────────────────────────────────────────

    public void goToPage(int targetIndex, boolean forward) {
        // The target is clamped to 0..TOTAL_PAGES-1, so 7 becomes 4 and -1 becomes 0. A clamped
        // target equal to the current page returns early with no save and no animation.
        int clamped = Math.max(PAGE_WELCOME, Math.min(TOTAL_PAGES - 1, targetIndex));
        if (clamped == currentPage) {
            return;
        }
        // The check runs before showPage, while currentPage still names the page being left, so
        // leaving the API page in either direction queues a save.
        if (currentPage == PAGE_API) {
            saveApiSettings();
        }
        showPage(clamped, forward, true /* animate */);
    }

    public void saveApiSettings() {
        // Returns quietly if any of the three input fields is missing, so no partial save is
        // queued.
        if (apiKeyInput == null || baseUrlInput == null || modelInput == null) {
            return;
        }
        // A null Editable becomes an empty string, and surrounding spaces are trimmed, so " sk-x "
        // is saved as "sk-x".
        String key = apiKeyInput.getText() != null ? apiKeyInput.getText().toString().trim() : "";
        String url = baseUrlInput.getText() != null ? baseUrlInput.getText().toString().trim() : "";
        String model = modelInput.getText() != null ? modelInput.getText().toString().trim() : "";
        // Each call replaces pendingSave with the newest Future; earlier saves are not tracked
        // after that.
        pendingSave = AppExecutors.io.submit(new ThreeArgRunnable(url, model, key,
            5));
    }

    /**
     * Reads both permissions on every call and updates the chips and buttons only if they exist;
     * it runs from onEnter and from each showPage call.
     */
    public void refreshPermissionStatus() {
        MainActivity activity = (MainActivity) host;
        // Settings.canDrawOverlays reports whether the app may draw over other apps, which is the
        // permission the overlay page asks for.
        boolean overlayOk = Settings.canDrawOverlays(activity);
        if (overlayStatus != null) {
            StatusChip.ChipStatus ovStatus = overlayOk
                ? StatusChip.ChipStatus.OK : StatusChip.ChipStatus.WARNING;
            overlayStatus.updateStatus(ovStatus, ui.context.getText(overlayOk
                ? R.string.onboarding_2_granted : R.string.disabled));
            overlayAction.setText(overlayOk
                ? R.string.onboarding_2_granted : R.string.onboarding_2_action);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
        // notifications count as granted without a check.
        boolean notifOk = Build.VERSION.SDK_INT < 33
            || ResourceHolder.checkSelfPermission(activity,
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (notificationStatus != null) {
            StatusChip.ChipStatus ntStatus = notifOk
                ? StatusChip.ChipStatus.OK : StatusChip.ChipStatus.WARNING;
            notificationStatus.updateStatus(ntStatus, ui.context.getText(notifOk
                ? R.string.onboarding_3_granted : R.string.disabled));
            notificationAction.setText(notifOk
                ? R.string.onboarding_3_granted : R.string.onboarding_3_action);
        }
    }

    public void fetchModels(String baseUrl, String apiKey) {
        // A second tap while a fetch is running is ignored; the button is disabled and relabeled
        // for the same reason.
        if (fetchingModels) {
            return;
        }
        fetchingModels = true;
        fetchModelsButton.setEnabled(false);
        fetchModelsButton.setText(R.string.settings_fetching_models);
        App app = App.instance;
        // The app-wide translation client is preferred, and a new client is created only when the
        // app or its client is missing.
        final ChatTranslationClient client = app != null && app.translationClient != null
            ? app.translationClient : new ChatTranslationClient();
        // The request runs on the network executor, apart from the io work, and its result comes
        // back through ConfirmListener with selector 4.
        AppExecutors.network.execute(new ConfirmListener(this, client, baseUrl, apiKey, 4));
    }

    public CharSequence describeError(PipelineError error) {
        // A null error is shown as the generic network message.
        if (error == null) {
            return ui.context.getText(R.string.error_network);
        }
        // Only network errors with non-blank text show that text, trimmed; "  timed out " becomes
        // "timed out". A blank message, or any other code, falls through to the resource chosen by
        // TranslateService.errorMessageRes.
        if (error.code == PipelineError.Code.NETWORK_ERROR
            && error.message != null && !error.message.trim().isEmpty()) {
            return error.message.trim();
        }
        return ui.context.getText(TranslateService.errorMessageRes(error.code));
    }

    /**
     * Returns the app's ModelManager, or a new one when the app has none,
     * using the configured model mirror when one is set.
     */
    public ModelManager getModelManager() {
        App app = App.instance;
        ModelManager mm;
        if (app != null && app.modelManager != null) {
            mm = app.modelManager;
        } else {
            Context ctx = (MainActivity) host;
            mm = new ModelManager(ctx.getApplicationContext());
        }
        // When a mirror is set, its manifest is applied on every call, including to the shared app
        // manager, so the mirror setting is applied again each time this method runs.
        if (app != null && app.settings != null) {
            String mirror = app.settings.getModelMirrorBaseUrl();
            if (mirror != null && !mirror.trim().isEmpty()) {
                mm.setManifest(ModelManifest.defaultManifest(mirror));
            }
        }
        return mm;
    }

    // ─── Model picker bottom sheet ──────────────

    public void showModelPicker(String baseUrl, String apiKey, List<String> models) {
        LinearLayout sheet = ui.createColumn();
        // A one-slot array lets the refresh button and row handlers, built before the dialog
        // exists, reach the dialog once it is stored at the end.
        final Dialog[] sheetRef = new Dialog[1];

        TextView refresh = ui.createTextButton(
            R.string.settings_models_refresh, R.drawable.ic_refresh,
            new ConfirmListener(this, sheetRef, baseUrl, apiKey, 5));
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(-1, -2);
        refreshLp.bottomMargin = ui.dimenPx(R.dimen.space_10);
        sheet.addView(refresh, refreshLp);

        LinearLayout list = ui.createColumn();
        list.setBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_control));
        list.setClipToOutline(true);
        // The current choice is the trimmed text of the model field, compared exactly
        // (case-sensitive) with each name, so "deepseek-chat" matches only that exact entry.
        String current = modelInput.getText() != null ? modelInput.getText().toString().trim() : "";
        for (int idx = 0; idx < models.size(); idx++) {
            // Dividers go only between rows, so three models get two dividers and an empty list
            // shows only the refresh button.
            if (idx > 0) {
                list.addView(ui.createDivider());
            }
            String model = models.get(idx);
            // A selected row gets a highlighted background, bold primary-colored text and a check
            // icon; other rows show a chevron.
            boolean selected = model.equals(current);
            LinearLayout row = ui.createRow();
            row.setMinimumHeight(ui.dimenPx(R.dimen.row_height));
            ui.applyPadding(row, R.dimen.space_14, R.dimen.space_sm);
            row.setBackground(ui.withRipple(ui.roundedBackground(
                selected ? R.color.primary_container : R.color.transparent,
                R.dimen.radius_xs)));
            TextView nameView = ui.createText(model,
                R.dimen.text_body,
                selected ? R.color.primary : R.color.text_primary);
            nameView.setTypeface(selected
                ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface);
            nameView.setMaxLines(2);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1f));
            ImageView trailIcon = ui.createIcon(
                selected ? R.drawable.ic_check : R.drawable.ic_chevron_right,
                selected ? R.color.primary : R.color.text_muted, R.dimen.icon_sm);
            row.addView(trailIcon);
            // Each row's click handler holds its own model name and the shared dialog slot, using
            // ThreeArgRunnable with selector 6.
            LayoutHelper.setClickAction(row, new ThreeArgRunnable(this,
                model,
                sheetRef, 6));
            list.addView(row);
        }
        sheet.addView(list, new LinearLayout.LayoutParams(-1, -2));
        Context ctx = ui.context;
        // The dialog is created last and stored in sheetRef[0]; the subtitle is formatted with the
        // number of models listed.
        sheetRef[0] = SheetDialogs.createSheet(
            ui,
            ctx.getText(R.string.settings_models_sheet_title),
            ctx.getString(R.string.settings_models_sheet_subtitle, models.size()),
            sheet);
    }
}
