/*
 * Single activity that first shows a shimmer skeleton, waits for App start-up, then shows
 * onboarding or a two-tab main layout. Tab roots live in screens and are created lazily, while
 * pushed screens stack on backStack beneath currentScreen. Every screen change reapplies the
 * window style and inset padding. Launch intents and result callbacks are routed through
 * handleIntent and ActivityResults, keyed by request codes 3101 to 3105.
 */
package com.velvevex;

import app.translate.tasks.CompatUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.ActivityResults;
import app.ui.BlurFrameLayout;
import app.ui.BottomNavLayout;
import app.ui.LayoutHelper;
import app.ui.MotionUtils;
import app.ui.ShimmerViews;
import app.ui.ViewHost;
import app.ui.SystemBarsHelper;
import app.ui.WindowInsetsHelper;

import app.ui2.DispatchRunnable;
import app.ui3.HomePage;
import app.settings.SettingsPage;
import onboarding.OnboardingPage;

import com.velvevex.core.ServiceSnapshot;
import com.velvevex.service.TranslateService;
import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import compat.ResourceHolder;

import support.ActivityTask;
import support.LaunchCallback;
import support.SelectionListener;
import support.SwitchListener;
import support.ViewAttacher;

import app.host.HostActivity;

import model.ModelHolder;

public final class MainActivity extends Activity implements HostActivity, TranslateService.SnapshotListener {
    /**
     * Index 0 always holds a HomePage and index 1 a SettingsPage, both created on first selection
     * in selectTab.
     */
    public final ViewHost[] screens = new ViewHost[2];
    /**
     * Holds the screens beneath a pushed screen. When it is empty, a tab root is showing and the
     * navigation bar is visible.
     */
    public final ArrayDeque<ViewHost> backStack = new ArrayDeque<>();
    public ViewHost currentScreen;
    public int selectedTab = 0;
    public ActivityResults activityResults;
    public LayoutHelper resources;
    public BottomNavLayout contentLayout;
    /**
     * These inset values are read by applyInsetPadding, which ignores them below API 28.
     */
    public int insetLeft, insetTop, insetRight, insetBottom;
    public OnboardingPage onboarding;
    /**
     * Becomes true only in showMain. All navigation methods return early before then, so calls
     * made during the skeleton or onboarding phases do nothing.
     */
    public boolean started;
    /**
     * Holds the launch or new intent until showMain handles it, then is cleared.
     */
    public Intent pendingIntent;
    /**
     * Static so that it survives recreate(): attachBaseContext reads it before onCreate of the new
     * instance.
     */
    public static volatile String appliedTheme;

    @Override
    public final void attachBaseContext(Context base) {
        String theme = appliedTheme;
        // A null or "system" theme keeps the device configuration unchanged.
        if (theme == null || "system".equals(theme)) { super.attachBaseContext(base); return; }
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.uiMode = LayoutHelper.applyThemeMode(cfg.uiMode, theme);
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved tab outside 0..1 falls back to 0, so for example a saved 5 opens the home tab.
        if (savedInstanceState != null) { int s = savedInstanceState.getInt("state_tab", 0); selectedTab = (s < 0 || s >= 2) ? 0 : s; }
        activityResults = new ActivityResults(this);
        pendingIntent = getIntent();
        resources = new LayoutHelper(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(new BlurFrameLayout(this), new FrameLayout.LayoutParams(-1, -1));
        FrameLayout container = new FrameLayout(this);
        LayoutHelper skeleton = resources;
        ViewGroup placeholder = skeleton.createRoot();
        skeleton.applyPadding(placeholder, R.dimen.space_md, R.dimen.space_md);
        // The anonymous LayoutParams subclass sets bottomMargin in its initializer to space the
        // two placeholders.
        placeholder.addView(ShimmerViews.createPlaceholder(skeleton), new LinearLayout.LayoutParams(-1, skeleton.dimenPx(R.dimen.onboarding_art_size)) {{ bottomMargin = skeleton.dimenPx(R.dimen.space_12); }});
        placeholder.addView(ShimmerViews.createPlaceholder(skeleton), new LinearLayout.LayoutParams(-1, skeleton.dimenPx(R.dimen.onboarding_art_size) + skeleton.dimenPx(R.dimen.space_48)));
        // The shimmer is sized from the measured height of the placeholder column and is centered
        // vertically.
        container.addView(ShimmerViews.createShimmer(skeleton, skeleton.wrapScroll(placeholder)), new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.addView(container, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        applyWindowStyle();
        WindowInsetsHelper.applyInsets(this, root, new ViewAttacher(container, 0));
        App app = App.instance;
        // Without an App instance, routing happens at once with default values. Otherwise it is
        // deferred until start-up completes.
        if (app == null) applyThemeAndRoute();
        else app.initFuture.whenComplete(new LaunchCallback(this));
    }

    public final void applyThemeAndRoute() {
        App app = App.instance;
        // Falls back to "system" when App or its settings are not available yet.
        String theme = app != null && app.settings != null ? app.settings.getThemeMode() : "system";
        int currentMode = getResources().getConfiguration().uiMode;
        int targetMode = LayoutHelper.applyThemeMode(currentMode, theme);
        // Recreates only when the theme would change uiMode and differs from the last applied
        // theme. For example, a light configuration with theme "dark" stores "dark" and recreates.
        // attachBaseContext then applies dark, so the next pass finds equal modes, and the
        // appliedTheme check prevents a recreate loop if the mode cannot change.
        if (targetMode != currentMode && !theme.equals(appliedTheme)) { appliedTheme = theme; recreate(); return; }
        appliedTheme = theme;
        // Onboarding is shown whenever settings are missing or onboarding is not completed, so a
        // missing App also leads here.
        if (app == null || app.settings == null || !app.settings.isOnboardingCompleted()) {
            FrameLayout root = new FrameLayout(this);
            root.addView(new BlurFrameLayout(this), new FrameLayout.LayoutParams(-1, -1));
            FrameLayout container = new FrameLayout(this);
            onboarding = new OnboardingPage(this, new ActivityTask(this, 2));
            container.addView(onboarding.root, new FrameLayout.LayoutParams(-1, -1));
            root.addView(container, new FrameLayout.LayoutParams(-1, -1));
            setContentView(root);
            applyWindowStyle();
            WindowInsetsHelper.applyInsets(this, root, new ViewAttacher(container, 1));
            onboarding.onEnter();
            return;
        }
        showMain();
    }

    public final void showMain() {
        // Resets the pages of any previous main layout before a fresh layout and helper are built.
        clearScreens();
        resources = new LayoutHelper(this);
        contentLayout = new BottomNavLayout(this, resources);
        setContentView(contentLayout.root);
        started = true;
        applyWindowStyle();
        WindowInsetsHelper.applyInsets(this, contentLayout.root, new ModelHolder(this));
        // addIfAbsent keeps a single registration when showMain runs more than once.
        TranslateService.snapshotListeners.addIfAbsent(this);
        // Pushes the current service snapshot immediately, so the home page does not wait for the
        // next change.
        onSnapshot(TranslateService.STATE);
        selectTab(selectedTab);
        // Handled only after the tab is selected, because the intent actions select tabs and open
        // pages themselves.
        handleIntent(pendingIntent);
        pendingIntent = null;
        App app = App.instance;
        // The update check needs settings and the layout helper, so it is skipped when either is
        // missing.
        if (app != null && app.settings != null && resources != null) AppUpdatePrompt.checkOnLaunch(this, resources, app.updateClient, app.settings, new SwitchListener(0, this));
    }

    public final void clearScreens() {
        ViewHost active = currentScreen;
        currentScreen = null;
        if (active != null) active.onReset();
        // Each screen is reset once. The active screen is reset first, then back-stack entries
        // that are neither active nor tab roots, and finally the tab roots below.
        while (!backStack.isEmpty()) { ViewHost back = backStack.pop(); if (back != null && back != active && !containsScreen(back)) back.onReset(); }
        for (int i = 0; i < screens.length; i++) { ViewHost page = screens[i]; screens[i] = null; if (page != null && page != active) page.onReset(); }
    }

    public final boolean containsScreen(ViewHost view) {
        for (ViewHost screen : screens) if (screen == view) return true;
        return false;
    }

    public final void selectTab(int idx) {
        if (!started) return;
        // Clamps the index to 0..1, so selectTab(7) selects the settings tab.
        selectedTab = Math.max(0, Math.min(screens.length - 1, idx));
        // Leaving the current stack resets pushed screens but keeps tab roots alive for reuse.
        while (!backStack.isEmpty()) { ViewHost back = backStack.pop(); if (back != null && !containsScreen(back)) back.onReset(); }
        contentLayout.populateItems(selectedTab, new SelectionListener(0, this));
        if (screens[selectedTab] == null) screens[selectedTab] = selectedTab == 1 ? new SettingsPage(this) : new HomePage(this);
        ViewHost target = screens[selectedTab];
        // Reselecting the tab that is already attached only re-enters it, without swapping views
        // or animating.
        if (currentScreen == target && target.getHostView().getParent() == contentLayout.content) {
            contentLayout.navBar.setVisibility(View.VISIBLE);
            applyWindowStyle(); applyInsetPadding(); currentScreen.onEnter(); return;
        }
        ViewHost old = currentScreen;
        // A pushed screen being replaced by a tab root is reset. A tab root is kept.
        if (old != null && !containsScreen(old)) old.onReset();
        currentScreen = target;
        swapScreen(old, target, true, false);
    }

    /**
     * The outgoing screen goes onto the back stack without being reset, so popScreen can restore
     * it.
     */
    public final void pushScreen(ViewHost screen) { if (!started) return; ViewHost old = currentScreen; if (old != null) backStack.push(old); currentScreen = screen; swapScreen(old, screen, true, true); }
    /**
     * The screen being popped is reset before the swap, and the swap runs with forward set to
     * false.
     */
    public final void popScreen() { if (!started || backStack.isEmpty()) return; ViewHost old = currentScreen; if (old != null) old.onReset(); currentScreen = backStack.pop(); swapScreen(old, currentScreen, false, true); }
    /**
     * A blank section still switches to the settings tab but opens no section.
     */
    public final void openSettingsSection(String section) { if (!started) return; selectTab(1); if (screens[1] instanceof SettingsPage page && !section.trim().isEmpty()) page.openSection(section.trim()); }
    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        String section = intent.getStringExtra("open_section");
        // open_section wins when present. Otherwise the error target is mapped: NO_API_KEY,
        // INVALID_KEY and INSUFFICIENT_BALANCE open "provider", MODEL_MISSING opens "models", and
        // "privacy" in any case opens "cache". Any other value is used as the section name.
        if (section == null) { String target = intent.getStringExtra("extra_open_settings_target"); if (target != null && !target.trim().isEmpty()) { target = target.trim(); section = "NO_API_KEY".equals(target) || "INVALID_KEY".equals(target) || "INSUFFICIENT_BALANCE".equals(target) ? "provider" : "MODEL_MISSING".equals(target) ? "models" : "privacy".equalsIgnoreCase(target) ? "cache" : target; } }
        // Removing the extras from the Intent object, which is also getIntent(), stops the same
        // action from repeating if this intent is handled again.
        if (section != null && !section.isEmpty()) { intent.removeExtra("open_section"); intent.removeExtra("extra_open_settings_target"); openSettingsSection(section); return; }
        // The first branch that matches returns, so a section request suppresses the permission
        // and start-translation actions.
        if (intent.getBooleanExtra("extra_open_permission_fix", false)) { intent.removeExtra("extra_open_permission_fix"); selectTab(0); if (screens[0] instanceof HomePage page) page.showPrereqSheet(); return; }
        // Either the boolean extra or the START_TRANSLATION action triggers the task, which runs
        // through ActivityResults.runWhenReady.
        if (intent.getBooleanExtra("action_start_translate", false) || "com.velvevex.action.START_TRANSLATION".equals(intent.getAction())) { intent.removeExtra("action_start_translate"); selectTab(0); activityResults.runWhenReady(new ActivityTask(this, 0)); }
    }

    public final void swapScreen(ViewHost old, ViewHost next, boolean forward, boolean preserveNav) {
        View nextView = next.getHostView();
        // A view can have only one parent, so the next view is detached from any earlier container
        // before it is added.
        if (nextView.getParent() instanceof ViewGroup parent) parent.removeView(nextView);
        View outgoing = old != null ? old.getHostView() : null;
        // Without preserveNav, or when the outgoing view is not in the content container, the
        // content is replaced at once. Otherwise both views stay attached during the shared-axis
        // animation.
        if (!preserveNav || outgoing == null || outgoing.getParent() != contentLayout.content) { contentLayout.content.removeAllViews(); contentLayout.content.addView(nextView, new FrameLayout.LayoutParams(-1, -1)); }
        else { contentLayout.content.addView(nextView, new FrameLayout.LayoutParams(-1, -1)); MotionUtils.animateSharedAxis(outgoing, nextView, forward, new DispatchRunnable(4, this, outgoing)); }
        // The navigation bar is shown only at a tab root, when backStack is empty.
        contentLayout.navBar.setVisibility(backStack.isEmpty() ? View.VISIBLE : View.GONE);
        applyWindowStyle(); applyInsetPadding(); next.onEnter();
    }

    public final void applyInsetPadding() {
        BottomNavLayout layout = contentLayout;
        if (layout == null) return;
        // Insets are only applied when drawing edge to edge.
        boolean edge = Build.VERSION.SDK_INT >= 28;
        boolean rootOnly = backStack.isEmpty();
        int left = edge ? insetLeft : 0;
        int top = edge ? insetTop : 0;
        int right = edge ? insetRight : 0;
        int bottom = edge ? insetBottom : 0;
        View content = layout.content;
        View navBar = layout.navBar;
        LayoutHelper helper = layout.factory;
        // Mode 3 shows the side navigation rail instead of the bottom capsule.
        if (layout.layoutTier == 3) {
            // In rail mode the rail grows by the left inset. For example, a rail width of 80px
            // with a left inset of 24 gives a rail 104px wide with 24px of inner padding.
            int railWidth = helper.dimenPx(R.dimen.tablet_nav_rail_width);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) navBar.getLayoutParams();
            int width = params.width = railWidth + left;
            params.bottomMargin = 0;
            navBar.setLayoutParams(params);
            navBar.setPadding(left, top, 0, bottom);
            // At a tab root the content sits to the right of the whole rail. On pushed screens,
            // where the bar is hidden, only the inset is used.
            content.setPadding(rootOnly ? width : left, top, right, bottom);
        } else {
            navBar.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) navBar.getLayoutParams();
            // The capsule is lifted by its margin plus the bottom inset, so it stays above the
            // system navigation area.
            params.bottomMargin = helper.dimenPx(R.dimen.nav_capsule_bottom_margin) + bottom;
            navBar.setLayoutParams(params);
            // The extra bottom clearance applies only at a tab root, where the capsule covers the
            // content.
            content.setPadding(left, top, right, rootOnly ? bottom + helper.dimenPx(R.dimen.nav_content_bottom_clearance) : bottom);
        }
    }

    public final void openDocument(String[] mimes, Consumer<Uri> cb) {
        ActivityResults results = activityResults;
        // Stored before the picker starts so that onActivityResult for 3105 can find it.
        results.documentCallback = cb;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimes.length == 1 ? mimes[0] : "*/*");
        if (mimes.length > 1) intent.putExtra("android.intent.extra.MIME_TYPES", mimes);
        try {
            results.activity.startActivityForResult(intent, 3105);
        } catch (RuntimeException e) {
            results.documentCallback = null;
            cb.accept(null);
        }
    }

    public final void showMessage(String message) { activityResults.showToast(message); }

    public final void applyWindowStyle() {
        Window window = getWindow();
        if (window == null) return;
        // Dark is read from this activity's configuration, which attachBaseContext may have
        // overridden.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int background = ResourceHolder.getColor(this, R.color.background);
        boolean edge = Build.VERSION.SDK_INT >= 28;
        Context context = window.getContext();
        int transparent = ResourceHolder.getColor(context, R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // From API 28 the window draws edge to edge with transparent bars. Below that, the bars
        // get solid theme colors and the insets are zeroed in applyInsetPadding.
        if (edge) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The attributes are written only when the cutout mode is not already short edges,
            // avoiding a setAttributes call on every restyle.
            if (params != null && params.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) { app.compat.DisplayCutoutCompat.setShortEdgesMode(params); window.setAttributes(params); }
            window.setStatusBarColor(transparent); window.setNavigationBarColor(transparent); window.setNavigationBarDividerColor(transparent);
            if (Build.VERSION.SDK_INT >= 29) CompatUtils.disableNavigationBarContrast(window);
        } else {
            boolean legacyDark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // A zero background color falls back to looking the color up again through the window
            // context.
            window.setStatusBarColor(dark && !legacyDark && background != 0 ? background : ResourceHolder.getColor(context, R.color.background));
            window.setNavigationBarColor(background != 0 ? background : ResourceHolder.getColor(context, R.color.card));
        }
        View decor = window.getDecorView();
        // Dark icons are requested only in light mode. In dark mode both flags are cleared and the
        // icons stay light.
        int lightBars = (dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) | (dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Below API 28, only the light-icon flags are replaced, and the other visibility bits are
        // kept.
        if (!edge) { if (decor != null) decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) | lightBars); return; }
        // On API 30 and later, both the legacy flags and the insets controller are updated, and
        // the window stops fitting system windows so content draws behind the bars.
        if (Build.VERSION.SDK_INT >= 30) { SystemBarsHelper.disableFitSystemWindows(window); if (decor != null) decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) | lightBars); WindowInsetsController controller = window.getInsetsController(); if (controller != null) SystemBarsHelper.setLightSystemBars(controller, (dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) | (dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)); }
        else if (decor != null) decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | lightBars);
    }

    /**
     * Only the visible page is re-entered: onboarding while it is shown, otherwise the current
     * screen.
     */
    @Override public final void onResume() { super.onResume(); UsageStatsClient.reportIfNeeded(); if (onboarding != null) onboarding.onEnter(); else if (currentScreen != null) currentScreen.onEnter(); }
    @Override public final void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putInt("state_tab", selectedTab); }
    /**
     * Before showMain has run, the new intent replaces the pending one, so only the latest is
     * handled.
     */
    @Override public final void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (started) handleIntent(intent); else pendingIntent = intent; }
    /**
     * Back is resolved in this order: a blocking onboarding or screen consumes it, then the back
     * stack is popped, then a non-home tab returns to home, and only then does the activity handle
     * back itself.
     */
    @Override public final void onBackPressed() { if (onboarding != null) { if (!onboarding.isBlocking()) super.onBackPressed(); return; } if (currentScreen != null && currentScreen.isBlocking()) return; if (!backStack.isEmpty()) popScreen(); else if (selectedTab != 0) selectTab(0); else super.onBackPressed(); }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResults results = activityResults;
        boolean handled = true;
        Uri uri = null;
        if (requestCode == 3101) {
            Runnable onDenied = results.denyCallback;
            // Each callback slot is cleared before it runs, so a callback fires at most once even
            // if it starts another request.
            results.denyCallback = null;
            // A successful 3101 result is handed to TranslateService. A cancel or missing data
            // runs the deny callback instead.
            if (resultCode == RESULT_OK && data != null) {
                TranslateService.startWithProjection(results.activity, resultCode, data);
            } else if (onDenied != null) {
                onDenied.run();
            }
        } else if (requestCode == 3102) {
            Runnable callback = results.returnCallback;
            results.returnCallback = null;
            if (callback != null) callback.run();
        } else if (requestCode == 3104) {
            Runnable callback = results.extraReturnCallback;
            results.extraReturnCallback = null;
            if (callback != null) callback.run();
        } else if (requestCode == 3105) {
            // Result of the document picker started by openDocument.
            Consumer<Uri> callback = results.documentCallback;
            results.documentCallback = null;
            // A cancelled pick, or a result without data, is reported to the callback as null.
            if (resultCode == RESULT_OK && data != null) uri = data.getData();
            if (callback != null) callback.accept(uri);
        } else {
            handled = false;
        }
        // Request codes outside 3101 to 3105 fall through to the default handling.
        if (!handled) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityResults results = activityResults;
        boolean handled;
        if (requestCode == 3103) {
            Runnable callback = results.permissionCallback;
            results.permissionCallback = null;
            // The callback runs whatever the grant results are, so it must check the permission
            // state itself.
            if (callback != null) callback.run();
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The listener is removed first so that no snapshot reaches a page that clearScreens has
     * already reset.
     */
    @Override public final void onDestroy() { TranslateService.snapshotListeners.remove(this); if (onboarding != null) { onboarding.onReset(); onboarding = null; } clearScreens(); super.onDestroy(); }
    /**
     * Snapshots are ignored until the home page exists. showMain replays the current one when it
     * registers.
     */
    @Override public final void onSnapshot(ServiceSnapshot snap) { if (screens[0] instanceof HomePage page) page.applySnapshot(snap); }
    /**
     * After a configuration change the layout, window style and padding are rebuilt, and insets
     * are re-requested so the stored values refresh. Then onLeave runs on the current screen and
     * every other live tab root.
     */
    @Override public final void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); if (contentLayout != null) { contentLayout.applyLayout(backStack.isEmpty(), newConfig); applyWindowStyle(); applyInsetPadding(); contentLayout.root.requestApplyInsets(); } if (currentScreen != null) currentScreen.onLeave(); for (ViewHost page : screens) if (page != null && page != currentScreen) page.onLeave(); }
}
