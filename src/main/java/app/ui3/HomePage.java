/*
 * Builds and drives the home screen of the translation app: a status pill, a ready banner, a hero
 * card with the run toggle, language and trigger selectors, a provider row and a Japanese pack row
 * with download progress. The constructor creates every view once, then paints the initial state
 * from the service's cached snapshot through applySnapshot. Later snapshots go through the same
 * method, which compares against wasRunning so that effects tied to the service starting fire only
 * once. Clicks and selections are forwarded to HomeTask, SelectionListener and MainActivityTask
 * objects keyed by small integer codes. Work that must leave the main thread is posted to
 * AppExecutors, and results come back through AppExecutors.runOnMain.
 */
package app.ui3;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.LayoutHelper;
import app.ui.MagicToggle;
import app.ui.MotionUtils;
import app.ui.SegmentedControl;
import app.ui.SheetDialogs;
import app.ui.ViewHost;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.PipelineState;
import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;

import app.concurrent.AppExecutors;
import app.host.HostActivity;
import app.history.MainActivityTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主页：服务状态、运行开关、源语言 / 触发模式选择、服务商与日文包入口。
 */
public final class HomePage implements ViewHost {

    /**
     * The host is cast to MainActivity in several places, so the page only works when hosted by
     * that activity.
     */
    public final HostActivity host;
    public final LayoutHelper   ui;

    public final LinearLayout root;
    // 顶部状态行：随服务状态更新
    public final View                   statusDot;
    public final TextView            statusText;
    public final LinearLayout       readyBanner;
    // 欢迎头
    public final TextView     heroGreeting;
    public final TextView   heroSubtitle;

    // ===== 控件 =====
    public final MagicToggle statusToggle;
    public final SegmentedControl    sourceLangSelector;
    public final SegmentedControl    triggerModeSelector;
    public final TextView                providerValue;
    public final TextView              jaPackStatus;
    public final TextView              jaPackButton;
    public final FrameLayout        jaProgressContainer;
    public final TextView                  errorText;
    public Dialog                      prereqDialog;

    public static final SourceLang[] SOURCE_LANGS =
            {SourceLang.AUTO, SourceLang.JA, SourceLang.KO, SourceLang.EN};
    public static final TriggerMode[] TRIGGER_MODES =
            {TriggerMode.HYBRID, TriggerMode.MANUAL_ONLY};

    // ===== 状态 =====
    public boolean destroyed;
    /**
     * Starts from the service's static cached state so the first applySnapshot call in the
     * constructor has data before any update arrives.
     */
    public ServiceSnapshot snapshot = TranslateService.STATE;
    /** 上一次的运行态 —— 用于检测“关→开”瞬间送按钮 haptic，而非每次 applySnapshot 都触发。 */
    public boolean wasRunning;

    /** 服务商 API Key 是否已配置。 */
    public boolean keyConfigured;
    /** 日文包是否已安装。 */
    public boolean jaPackInstalled;
    /** 首用引导项是否已就绪。 */
    public boolean onboardingDone;

    // ===== 日文包下载 =====
    public final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Cleared when a new download starts, together with hiding errorText.
     */
    public String errorMessage = "";

    /**
     * Mirrors the selector and is refreshed from every snapshot that carries a language;
     * showPrereqSheet reads it to decide whether the Japanese pack row applies.
     */
    public SourceLang sourceLang = SourceLang.AUTO;
    public TriggerMode  triggerMode  = TriggerMode.HYBRID;

    /**
     * Views are built top to bottom and attached in order, so the order of addView calls is the
     * on-screen order. In the layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT. A width of
     * 0 with weight 1f makes a child take whatever width its siblings leave over.
     */
    public HomePage(HostActivity host) {
        this.host = host;
        // Throws ClassCastException if the host is any other HostActivity.
        MainActivity activity = (MainActivity) host;
        this.ui = new LayoutHelper(activity);
        root = ui.createRoot();

        // ===== 状态指示：状态点 + 文案 =====
        LinearLayout indicator = ui.createRow();
        indicator.setGravity(Gravity.CENTER);
        indicator.setBackground(ui.roundedBackground(R.color.glass_surface, R.dimen.radius_pill));
        ui.applyElevation(indicator, R.dimen.elevation_soft);
        ui.applyPadding(indicator, R.dimen.space_10, R.dimen.space_xs);
        statusDot = new View(activity);
        int dotSize = ui.dimenPx(R.dimen.status_dot_size);
        statusDot.setBackground(ui.dotDrawable(R.color.text_muted));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotLp.rightMargin = ui.dimenPx(R.dimen.space_6);
        indicator.addView(statusDot, dotLp);
        statusText = ui.createText(activity.getText(R.string.home_status_idle), R.dimen.text_caption, R.color.text_secondary);
        statusText.setTypeface(LayoutHelper.boldTypeface);
        indicator.addView(statusText, new LinearLayout.LayoutParams(-2, -2));
        root.addView(ui.createHeader(R.string.app_display_name, null, indicator),
                new LinearLayout.LayoutParams(-1, -2));

        LinearLayout cardGroup = ui.createColumn();
        ui.applyPadding(cardGroup, R.dimen.space_md, R.dimen.space_sm);

        // ===== 运行中就绪提示条 =====
        readyBanner = ui.createRow();
        ui.applyPadding(readyBanner, R.dimen.space_14, R.dimen.space_10);
        readyBanner.setBackground(ui.roundedBackground(R.color.glass_surface_strong, R.dimen.radius_card));
        ui.applyRadius(readyBanner, R.dimen.radius_card);
        // Hidden at first; applySnapshot cross-fades it in only while the service is running.
        readyBanner.setVisibility(View.GONE);
        TextView readyMsg = ui.createBodyText(R.string.home_ready_banner);
        readyMsg.setTextColor(ui.color(R.color.text_primary));
        readyMsg.setMaxLines(1);
        readyMsg.setEllipsize(TextUtils.TruncateAt.END);
        readyBanner.addView(readyMsg,
                new LinearLayout.LayoutParams(0, -2, 1f));
        // “去桌面”按钮
        TextView goDesktop = ui.createText(activity.getText(R.string.home_go_desktop), R.dimen.text_caption, R.color.primary);
        goDesktop.setTypeface(LayoutHelper.boldTypeface);
        ui.applyPadding(goDesktop, R.dimen.space_10, R.dimen.space_6);
        goDesktop.setBackground(ui.withRipple(ui.roundedBackground(R.color.primary_container, R.dimen.radius_pill)));
        // The go-to-desktop button hands its click to the activity task with code 2.
        LayoutHelper.setClickAction(goDesktop, new MainActivityTask(host, 2));
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(-2, -2);
        goLp.leftMargin = ui.dimenPx(R.dimen.space_sm);
        readyBanner.addView(goDesktop, goLp);
        ui.addBlock(cardGroup, readyBanner);

        ViewGroup heroCard = ui.createCard(R.color.glass_surface_strong);
        LinearLayout heroRow = ui.createRow();
        heroRow.setGravity(Gravity.CENTER_VERTICAL);
        ViewGroup heroText = ui.createColumn();
        heroGreeting = ui.createTitle(activity.getText(R.string.home_hero_greeting));
        heroGreeting.setSingleLine(true);
        heroGreeting.setEllipsize(TextUtils.TruncateAt.END);
        heroText.addView(heroGreeting, new LinearLayout.LayoutParams(-1, -2));
        heroSubtitle = ui.createBodyText(R.string.home_hero_subtitle);
        LayoutHelper.applySecondaryStyle(heroSubtitle);
        heroSubtitle.setSingleLine(true);
        heroSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams heroSubtitleLp = new LinearLayout.LayoutParams(-1, -2);
        heroSubtitleLp.topMargin = ui.dimenPx(R.dimen.space_xxs);
        heroText.addView(heroSubtitle, heroSubtitleLp);
        LayoutHelper.setClickAction(heroSubtitle, new MainActivityTask(host, 3));
        statusToggle = new MagicToggle(activity);
        // The toggle never changes its own visual state here; applySnapshot sets it from the
        // service's running flag.
        statusToggle.setOnToggleListener(new HomeTask(this, 3));
        LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams(-2, -2);
        toggleLp.topMargin = ui.dimenPx(R.dimen.space_10);
        toggleLp.gravity = Gravity.START;
        heroText.addView(statusToggle, toggleLp);
        heroRow.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1f));

        int heroArtSize = ui.dimenPx(R.dimen.hero_art_size);
        ImageView heroArt = new ImageView(activity);
        heroArt.setImageResource(R.drawable.beatrice_hero);
        heroArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The art is taller than it is wide by one space_md. With BOTTOM gravity it sits on the
        // bottom edge of the row.
        LinearLayout.LayoutParams heroArtLp = new LinearLayout.LayoutParams(
                heroArtSize,
                heroArtSize + ui.dimenPx(R.dimen.space_md));
        heroArtLp.gravity = Gravity.BOTTOM;
        heroArtLp.leftMargin = ui.dimenPx(R.dimen.space_sm);
        heroRow.addView(heroArt, heroArtLp);
        heroCard.addView(heroRow, new LinearLayout.LayoutParams(-1, -2));
        ui.addBlock(cardGroup, heroCard);

        // ===== 分组卡：源语言 + 触发模式 + 服务商 + 日文包 =====
        ViewGroup group = ui.createCard();

        group.addView(buildLabel(R.string.home_source_lang_label));
        sourceLangSelector = new SegmentedControl(activity);
        sourceLangSelector.setItems(new int[]{
                R.string.lang_auto, R.string.lang_ja, R.string.lang_ko, R.string.lang_en
        });
        // Listener code 0 is the source-language selector and code 1 the trigger-mode selector.
        // Both selectors share the SelectionListener class.
        sourceLangSelector.setOnSelectionChangedListener(new SelectionListener(this, 0));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, -2);
        sLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        group.addView(sourceLangSelector, sLp);

        // ===== 触发模式 =====
        group.addView(buildLabel(R.string.home_trigger_mode_label));
        triggerModeSelector = new SegmentedControl(activity);
        triggerModeSelector.setItems(new int[]{
                R.string.trigger_hybrid, R.string.trigger_manual
        });
        triggerModeSelector.setOnSelectionChangedListener(new SelectionListener(this, 1));
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-1, -2);
        tLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        group.addView(triggerModeSelector, tLp);

        // ===== 服务商行（当前服务商 + 点击跳转）=====
        group.addView(ui.createDivider());
        LinearLayout providerRow = ui.createRow();
        providerRow.setMinimumHeight(ui.dimenPx(R.dimen.row_height));
        providerRow.setPadding(0, ui.dimenPx(R.dimen.space_sm), 0, ui.dimenPx(R.dimen.space_sm));
        providerRow.setBackground(ui.withRipple(ui.roundedBackground(R.color.transparent, R.dimen.radius_xs)));
        TextView providerLabel = ui.createLabel(R.string.home_provider_row);
        providerLabel.setTypeface(LayoutHelper.boldTypeface);
        providerRow.addView(providerLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        providerValue = ui.createBodyText(R.string.not_set);
        LayoutHelper.applySecondaryStyle(providerValue);
        providerValue.setSingleLine(true);
        providerValue.setEllipsize(TextUtils.TruncateAt.END);
        // The width cap keeps a long provider name from pushing the label and chevron off the row;
        // the text ellipsizes instead.
        providerValue.setMaxWidth(ui.dimenPx(R.dimen.onboarding_art_size));
        providerValue.setGravity(Gravity.END);
        LinearLayout.LayoutParams pvLp = new LinearLayout.LayoutParams(-2, -2);
        pvLp.rightMargin = ui.dimenPx(R.dimen.space_xs);
        providerRow.addView(providerValue, pvLp);
        providerRow.addView(ui.createIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm));
        LayoutHelper.setClickAction(providerRow, new MainActivityTask(host, 4));
        group.addView(providerRow, new LinearLayout.LayoutParams(-1, -2));

        // ===== 日文包行（状态 + 下载按钮 + 进度条 + 错误）=====
        group.addView(ui.createDivider());
        LinearLayout jaPackColumn = ui.createColumn();
        jaPackColumn.setPadding(0, ui.dimenPx(R.dimen.space_sm), 0, 0);
        ViewGroup jaPackRow = ui.createRow();
        ViewGroup jaPackInfo = ui.createColumn();
        TextView jaPackLabel = ui.createLabel(R.string.home_ja_pack_row);
        jaPackLabel.setTypeface(LayoutHelper.boldTypeface);
        jaPackInfo.addView(jaPackLabel);
        jaPackStatus = ui.createBodyText(R.string.home_ja_pack_missing);
        LayoutHelper.applySecondaryStyle(jaPackStatus);
        jaPackStatus.setSingleLine(true);
        jaPackStatus.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams jpStatusLp = new LinearLayout.LayoutParams(-1, -2);
        jpStatusLp.topMargin = ui.dimenPx(R.dimen.space_xxs);
        jaPackInfo.addView(jaPackStatus, jpStatusLp);
        jaPackRow.addView(jaPackInfo, new LinearLayout.LayoutParams(0, -2, 1f));
        jaPackButton = ui.createText(activity.getText(R.string.home_ja_pack_download), R.dimen.text_caption, R.color.on_primary);
        jaPackButton.setTypeface(LayoutHelper.boldTypeface);
        jaPackButton.setGravity(Gravity.CENTER);
        jaPackButton.setSingleLine(true);
        jaPackButton.setMinHeight(ui.dimenPx(R.dimen.chip_height));
        ui.applyPadding(jaPackButton, R.dimen.space_12, R.dimen.space_6);
        jaPackButton.setBackground(ui.withRipple(ui.roundedBackground(R.color.primary, R.dimen.radius_control)));
        // The same button starts a download and, once relabelled by startJaPackDownload, shows the
        // cancel text; both clicks go to HomeTask code 4.
        LayoutHelper.setClickAction(jaPackButton, new HomeTask(this, 4));
        LinearLayout.LayoutParams jpBtnLp = new LinearLayout.LayoutParams(-2, -2);
        jpBtnLp.leftMargin = ui.dimenPx(R.dimen.space_sm);
        jaPackRow.addView(jaPackButton, jpBtnLp);
        jaPackColumn.addView(jaPackRow, new LinearLayout.LayoutParams(-1, -2));
        jaProgressContainer = new FrameLayout(activity);
        // Stays GONE until startJaPackDownload makes it visible and fills it with a fresh progress
        // bar.
        jaProgressContainer.setVisibility(View.GONE);
        LinearLayout.LayoutParams jpProgLp = new LinearLayout.LayoutParams(-1, -2);
        jpProgLp.topMargin = ui.dimenPx(R.dimen.space_sm);
        jaPackColumn.addView(jaProgressContainer, jpProgLp);
        errorText = ui.createText("", R.dimen.text_caption, R.color.error);
        errorText.setMaxLines(2);
        errorText.setEllipsize(TextUtils.TruncateAt.END);
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams errLp = new LinearLayout.LayoutParams(-1, -2);
        errLp.topMargin = ui.dimenPx(R.dimen.space_xs);
        jaPackColumn.addView(errorText, errLp);
        group.addView(jaPackColumn, new LinearLayout.LayoutParams(-1, -2));

        ui.addBlock(cardGroup, group);
        // The scroll wrapper gets height 0 with weight 1, so it fills the space below the header.
        // The constructor then calls applySnapshot last, because that method touches almost every
        // view created above.
        root.addView(ui.wrapScroll(cardGroup),
                new LinearLayout.LayoutParams(-1, 0, 1f));
        // 快照对齐：用服务已缓存快照画初始控件态。
        applySnapshot(snapshot);
    }

    // ===== ViewHost 契约接线 =====

    @Override
    public View getHostView() {
        return root;
    }

    /**
     * Runs on every entry, not only the first, so a permission granted in system settings is
     * picked up when the user returns.
     */
    @Override
    public void onEnter() {
        // 每次进入页面时刷新悬浮窗权限状态。
        checkOverlayPermission();
    }

    /**
     * After this, destroyed stays true, and both applySnapshot and showPrereqSheet return early.
     * An open prerequisite sheet is dismissed so it does not outlive the page.
     */
    @Override
    public void onReset() {
        destroyed = true;
        if (prereqDialog != null && prereqDialog.isShowing()) prereqDialog.dismiss();
    }

    /**
     * Builds one bordered row for the prerequisite sheet. The title and a two-line, ellipsized
     * description share the weighted left column, and the action button on the right runs the
     * given HomeTask.
     */
    public final LinearLayout buildPrereqRow(int titleRes, int descRes, int actionRes,
            HomeTask action) {
        LayoutHelper c = ui;
        LinearLayout row = c.createRow();
        c.applyPadding(row, R.dimen.space_12, R.dimen.space_10);
        row.setBackground(c.outlinedBackground(R.color.surface_subtle, R.color.outline_soft,
                R.dimen.radius_control));
        LinearLayout texts = c.createColumn();
        TextView title = c.createLabel(titleRes);
        title.setTypeface(LayoutHelper.boldTypeface);
        texts.addView(title);
        TextView description = c.createBodyText(descRes);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(description);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView button = c.createSecondaryButton(c.context.getString(actionRes), 0, action);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.leftMargin = c.dimenPx(R.dimen.space_sm);
        row.addView(button, bp);
        return row;
    }

    /**
     * The layout params are set on the label itself, so callers can use a plain addView and keep
     * the 6dp-style bottom gap.
     */
    public final TextView buildLabel(int textRes) {
        LayoutHelper c = ui;
        TextView label = c.createBodyText(textRes);
        label.setTypeface(LayoutHelper.boldTypeface);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = c.dimenPx(R.dimen.space_6);
        label.setLayoutParams(p);
        return label;
    }

    /**
     * 用服务快照刷新页面控件。
     */
    public final void applySnapshot(ServiceSnapshot snap) {
        // Snapshots arriving after onReset, or null ones, are dropped without touching any view.
        if (destroyed || snap == null) return;
        snapshot = snap;
        // startedNow is true only on an off-to-on change. Three snapshots with running false,
        // true, true give false, true, false. Because wasRunning starts false, a service that is
        // already running when the page is built also counts as starting.
        boolean startedNow = snap.running && !wasRunning;
        wasRunning = snap.running;

        // 开关形态跟随运行态。
        MagicToggle.State toggleState = snap.running
                ? MagicToggle.State.ACTIVE : MagicToggle.State.IDLE;
        statusToggle.setState(toggleState);
        // Resource ids are passed straight to setText, which resolves them in the view's context.
        heroGreeting.setText(snap.running
                ? R.string.home_hero_running_title : R.string.home_hero_greeting);
        // 状态只反映真实服务状态。
        if (!snap.running) {
            statusDot.setBackground(ui.dotDrawable(R.color.text_muted));
            statusText.setText(R.string.home_status_idle);
            statusText.setTextColor(ui.color(R.color.text_secondary));
        } else {
            PipelineState st = snap.state;
            // Four pipeline states count as busy and get the cyan dot with the "working" text. Any
            // other state while running shows the success colour and the plain "running" text.
            boolean active = st == PipelineState.CAPTURING || st == PipelineState.DETECTING
                    || st == PipelineState.RECOGNIZING || st == PipelineState.TRANSLATING;
            statusDot.setBackground(ui.dotDrawable(active
                    ? R.color.accent_cyan : R.color.success));
            statusText.setText(active
                    ? R.string.home_status_working : R.string.home_status_running);
            statusText.setTextColor(ui.color(R.color.text_primary));
        }
        if (snap.running) {
            // The visibility check stops the banner from fading in again on every snapshot while
            // the service keeps running.
            if (readyBanner.getVisibility() != View.VISIBLE) {
                MotionUtils.crossFadeLayouts(null, readyBanner, 180L);
            }
            // The haptic click goes through the toggle view only on the starting snapshot, not on
            // each refresh.
            if (startedNow) {
                MotionUtils.hapticClick(statusToggle);
            }
        } else if (readyBanner.getVisibility() == View.VISIBLE) {
            // Fades the banner out faster (110 ms) than it fades in (180 ms), and only when it is
            // still shown.
            MotionUtils.crossFadeLayouts(readyBanner, null, 110L);
        }

        if (snap.sourceLang != null) {
            sourceLang = snap.sourceLang;
            // Linear lookup of the selector position. A language missing from SOURCE_LANGS leaves
            // idx at 0, which is AUTO, while the sourceLang field still keeps the value from the
            // snapshot.
            int idx = 0;
            for (int i = 0; i < SOURCE_LANGS.length; i++) {
                if (SOURCE_LANGS[i] == sourceLang) { idx = i; break; }
            }
            sourceLangSelector.selectIndex(idx, false, false);
        }
        if (snap.triggerMode != null) {
            triggerMode = snap.triggerMode;
            // Same lookup for trigger modes: MANUAL_ONLY gives index 1, and any unlisted value
            // falls back to index 0, HYBRID.
            int idx = 0;
            for (int i = 0; i < TRIGGER_MODES.length; i++) {
                if (TRIGGER_MODES[i] == triggerMode) { idx = i; break; }
            }
            triggerModeSelector.selectIndex(idx, false, false);
        }
    }

    /**
     * 查询悬浮窗权限，把结果交给后台任务继续处理。
     */
    public final void checkOverlayPermission() {
        // Reads the overlay permission on the calling thread, then passes the boolean to a UiTask
        // with code 0 on the io executor. The page's reaction to the result happens inside that
        // task.
        MainActivity a = (MainActivity) host;
        boolean granted = Settings.canDrawOverlays(a);

        AppExecutors.io.execute(new UiTask(this, granted, 0));
    }

    /**
     * Prefers the application's shared ModelManager. A new one is created from the application
     * context only when App.instance or its modelManager is null.
     */
    public final ModelManager createModelManager() {
        App app = App.instance;
        ModelManager modelManager = app == null || app.modelManager == null
                ? new ModelManager(((MainActivity) host).getApplicationContext())
                : app.modelManager;
        if (app != null && app.settings != null) {
            String mirror = app.settings.getModelMirrorBaseUrl();
            // A non-blank mirror URL replaces the manifest with the default manifest built for
            // that mirror. When the shared instance is in use, the change applies to it too. A
            // null, empty or whitespace-only URL leaves the current manifest untouched.
            if (mirror != null && !mirror.trim().isEmpty())
                modelManager.setManifest(ModelManifest.defaultManifest(mirror));
        }
        return modelManager;
    }

    /**
     * Rebuilds the sheet from scratch each time, so it reflects the current onboardingDone,
     * keyConfigured, jaPackInstalled and sourceLang flags.
     */
    public final void showPrereqSheet() {
        if (destroyed) return;
        // Dismisses any earlier sheet first so two prerequisite dialogs never stack.
        if (prereqDialog != null && prereqDialog.isShowing()) prereqDialog.dismiss();
        LayoutHelper c = ui;
        LinearLayout content = c.createColumn();
        boolean needs = false;
        if (!onboardingDone) {
            content.addView(buildPrereqRow(R.string.onboarding_2_title,
                    R.string.onboarding_2_desc,
                    R.string.go_fix, new HomeTask(this, 0)));
            needs = true;
        }
        if (!keyConfigured) {
            // A spacer is added only when a row already exists, so the spacers fall between rows
            // and never at the top.
            if (content.getChildCount() > 0) content.addView(c.createSpacer(R.dimen.space_sm));
            content.addView(buildPrereqRow(R.string.settings_group_service,
                    R.string.error_no_api_key,
                    R.string.open_settings, new HomeTask(this, 1)));
            needs = true;
        }
        // The missing Japanese pack only counts as a blocker when Japanese is the selected source
        // language. With AUTO, KO or EN it is not listed.
        if (!jaPackInstalled && sourceLang == SourceLang.JA) {
            if (content.getChildCount() > 0) content.addView(c.createSpacer(R.dimen.space_sm));
            content.addView(buildPrereqRow(R.string.chip_ja_pack,
                    R.string.error_model_missing,
                    R.string.home_ja_pack_download,
                    new HomeTask(this, 2)));
            needs = true;
        }
        // With all checks passing, the sheet still opens and shows a single "installed" label
        // instead of action rows.
        if (!needs) content.addView(c.createLabel(R.string.installed));
        Context context = c.context;
        // The created dialog is kept in prereqDialog so a later call or onReset can dismiss it.
        prereqDialog = SheetDialogs.createSheet(c,
                context.getText(R.string.home_prereq_sheet_title),
                context.getText(R.string.home_prereq_sheet_desc),
                content);
    }

    public final void startJaPackDownload() {
        // compareAndSet lets only one caller move the flag from false to true. A second call while
        // a download is in flight returns without touching the UI.
        if (!downloading.compareAndSet(false, true)) return;
        errorMessage = "";
        errorText.setVisibility(View.GONE);
        jaProgressContainer.setVisibility(View.VISIBLE);
        // Clears any progress bar left from an earlier attempt before adding a new one with range
        // 0 to 100.
        jaProgressContainer.removeAllViews();
        LayoutHelper c = ui;
        jaProgressContainer.addView(c.createProgressBar(0L, 100L));
        // Starts the status text at 0 percent. ProgressListener updates it as bytes arrive.
        jaPackStatus.setText(c.context.getString(R.string.home_ja_pack_downloading, 0));
        jaPackButton.setText(R.string.cancel);
        jaPackButton.setTextColor(c.color(R.color.text_primary));
        jaPackButton.setBackground(c.withRipple(
                c.outlinedBackground(R.color.glass_surface, R.color.outline, R.dimen.radius_control)));
        // All UI changes above happen before the background work is queued. HomeTask code 8
        // continues on the network executor.
        AppExecutors.network.execute(new HomeTask(this, 8));
    }

    /**
     * Turns per-file byte counts into overall pack progress. packOffset is the number of bytes
     * already accounted for by earlier files in the pack, and packTotalSize is the whole pack's
     * size.
     */
    public static final class ProgressListener implements ModelManager.DownloadListener {
        public final HomePage p;
        /**
         * A one-element array, so the last-update time can be written in place and seen by whoever
         * holds the same array.
         */
        public final long[] lastUpdateMs;
        public final long packTotalSize;
        public final long packOffset;
        public ProgressListener(HomePage p, long[] lastUpdateMs, long packTotalSize, long packOffset) {
            this.p = p; this.lastUpdateMs = lastUpdateMs;
            this.packTotalSize = packTotalSize; this.packOffset = packOffset;
        }
        @Override public void onProgress(String n, long dl, long ft) {
            long now = System.currentTimeMillis();
            // Throttles updates to about one every 120 ms, but always lets through the call where
            // dl has reached ft. That way the final count is never dropped.
            if (now - lastUpdateMs[0] < 120 && dl < ft) return;
            lastUpdateMs[0] = now;
            // Example: with packOffset 40,000,000, dl 10,000,000 and packTotalSize 200,000,000,
            // downloaded is 50,000,000 and percent is 25.
            long downloaded = packOffset + dl;
            long total = packTotalSize;
            // Clamps to the pack size, so an overshoot shows 100 percent and the full byte count
            // instead of more than the total.
            long downloadedClamped = Math.min(total, downloaded);
            int percent = (int) Math.min(100L, (downloadedClamped * 100L) / total);
            // Progress arrives off the main thread, so the view update is posted to the main
            // thread as a DownloadProgressRunnable.
            AppExecutors.runOnMain(new DownloadProgressRunnable(this, percent, downloadedClamped, total, 0));
        }
        @Override public void onVerifying(String n) {
            // The verifying phase is also handed to the main thread, as a TargetRunnable with code
            // 9.
            AppExecutors.runOnMain(new app.task.TargetRunnable(9, this));
        }
        /**
         * Per-file completion triggers no UI change here.
         */
        @Override public void onCompleted(String n, File f) {}
    }
}
