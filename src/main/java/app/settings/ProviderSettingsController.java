/*
 * Builds and drives the provider settings screen: preset chips, inputs for base URL, API key and
 * model, a temperature slider, a style chooser, a status chip, and test and save buttons. Clicks
 * go through ActionRunnable, PresetApplyTask, ConfirmListener and ThreeArgRunnable objects, which
 * call back into this controller by kind number. buildProviderConfig and modelMissing read the
 * trimmed fields to form a ProviderConfig. fetchModels runs the model listing on the network
 * executor, and showModelPicker lists models in a sheet. onEnter waits for the app's initFuture
 * before a TaskCompletion of kind 4 proceeds, and onReset marks the controller inactive.
 */
package app.settings;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.concurrent.AppExecutors;
import app.history.ConfirmListener;
import app.history.MainActivityTask;
import app.history.TaskCompletion;
import app.host.HostActivity;
import app.translate.ChatTranslationClient;
import app.ui.LayoutHelper;
import app.ui.SegmentedControl;
import app.ui.SheetDialogs;
import app.ui.StatusChip;
import app.ui.ViewHost;
import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.PipelineError;
import com.velvevex.core.ProviderConfig;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ProviderSettingsController implements ViewHost {
    public final HostActivity host;
    public final LayoutHelper ui;
    public final LinearLayout root;
    public final StatusChip statusChip;
    public final SeekBar temperatureBar;
    public final TextView temperatureLabel;
    public final TextView testButton;
    /**
     * Cleared by onReset and otherwise left true.
     */
    public boolean active = true;

    public final EditText baseUrlInput;
    public final EditText apiKeyInput;
    public final EditText modelInput;
    public final ImageView eyeToggle;
    public final TextView fetchButton;
    public final SegmentedControl styleChooser;
    /**
     * Starts false, so the key is masked. updateKeyVisibility maps this flag to the input type and
     * the eye icon.
     */
    public boolean keyVisible = false;
    public boolean testing = false;
    /**
     * Set by fetchModels, which returns early while it is true, so only one fetch can be started.
     */
    public boolean fetching = false;
    public String modelItemsKey = "";
    /**
     * Starts as an empty immutable list, so adding to it throws until the field is replaced.
     */
    public List<String> modelItems = Collections.emptyList();

    public ProviderSettingsController(HostActivity host) {
        this.host = host;
        // The host must be a non-null MainActivity, or construction fails on the null check or the
        // cast.
        MainActivity a = (MainActivity) Objects.requireNonNull(host);
        ui = new LayoutHelper(a);
        root = ui.createRoot();

        root.addView(ui.createHeader(R.string.settings_group_service, new MainActivityTask(host, 10)));

        LinearLayout content = ui.createColumn();
        ui.applyPadding(content, R.dimen.space_md, R.dimen.space_sm);

        // The preset row sits above the settings card. The custom chip gets a left margin so the
        // two chips do not touch.
        ViewGroup preset = ui.createRow();
        StatusChip deepseekChip = new StatusChip(a);
        deepseekChip.updateStatus(StatusChip.ChipStatus.ACCENT, a.getText(R.string.chip_deepseek));
        // Each chip carries a PresetApplyTask with its own kind: 0 here and 1 for the custom chip.
        deepseekChip.setAction(new PresetApplyTask(this, host, 0));
        preset.addView(deepseekChip);
        StatusChip customChip = new StatusChip(a);
        customChip.updateStatus(StatusChip.ChipStatus.NEUTRAL, a.getText(R.string.settings_preset_custom));
        customChip.setAction(new PresetApplyTask(this, host, 1));
        customChip.setIcon(R.drawable.ic_edit);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.leftMargin = ui.dimenPx(R.dimen.space_sm);
        preset.addView(customChip, blp);
        ui.addBlock(content, preset);

        LinearLayout settings = ui.createCard();

        settings.addView(createFieldLabel(R.string.settings_base_url));
        // The second argument is the same URL that buildProviderConfig falls back to when the
        // field is empty.
        baseUrlInput = ui.createInput(R.string.settings_base_url_hint, "https://api.deepseek.com");
        baseUrlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ui.addBlock(settings, baseUrlInput);

        settings.addView(createFieldLabel(R.string.settings_api_key));
        ViewGroup keyRow = ui.createRow();
        apiKeyInput = ui.createInput(R.string.settings_api_key_hint, "");
        // This runs before eyeToggle is assigned, which is why updateKeyVisibility tolerates a
        // null icon. Here it only sets the masked input type.
        updateKeyVisibility();
        keyRow.addView(apiKeyInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // ActionRunnable kinds 0 to 3 wire, in order, the eye toggle, the model fetch, the
        // connection test and the save button.
        eyeToggle = ui.createIconButton(R.drawable.ic_eye_off, R.color.text_secondary,
                R.string.settings_api_key, new ActionRunnable(this, 0));
        LinearLayout.LayoutParams eyeLp = new LinearLayout.LayoutParams(
                ui.dimenPx(R.dimen.touch_min), ui.dimenPx(R.dimen.touch_min));
        eyeLp.leftMargin = ui.dimenPx(R.dimen.space_xs);
        keyRow.addView(eyeToggle, eyeLp);
        ui.addBlock(settings, keyRow);

        settings.addView(createFieldLabel(R.string.settings_model_name));
        ViewGroup modelRow = ui.createRow();
        modelInput = ui.createInput(R.string.settings_model_name_hint, "deepseek-chat");
        modelInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        modelRow.addView(modelInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        fetchButton = ui.createTextButton(R.string.settings_fetch_models, 0,
                new ActionRunnable(this, 1));
        ui.styleCompact(fetchButton);
        LinearLayout.LayoutParams fetchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fetchLp.leftMargin = ui.dimenPx(R.dimen.space_xs);
        modelRow.addView(fetchButton, fetchLp);
        ui.addBlock(settings, modelRow);

        // The initial label uses 1.3 to match the slider's starting progress of 13.
        temperatureLabel = ui.createBodyText(a.getString(R.string.settings_temperature,
                1.3f));
        LayoutHelper.applyEmphasis(temperatureLabel);
        temperatureLabel.setTypeface(LayoutHelper.boldTypeface);
        settings.addView(temperatureLabel);
        settings.addView(ui.createCaption(R.string.settings_temperature_desc));
        temperatureBar = new SeekBar(a);
        // Progress runs from 0 to 15 in steps of 0.1, so the temperature range is 0.0 to 1.5, and
        // progress 13 means 1.3.
        temperatureBar.setMax(15);
        temperatureBar.setProgress(13);
        temperatureBar.setProgressTintList(ColorStateList.valueOf(ui.color(R.color.primary)));
        temperatureBar.setThumbTintList(ColorStateList.valueOf(ui.color(R.color.primary)));
        temperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is recomputed on every change, including programmatic setProgress
                // calls. For example, progress 7 shows 0.7.
                temperatureLabel.setText(
                        ui.context.getString(R.string.settings_temperature, progress / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams temperatureLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        temperatureLp.topMargin = ui.dimenPx(R.dimen.space_xs);
        temperatureLp.bottomMargin = ui.dimenPx(R.dimen.space_12);
        settings.addView(temperatureBar, temperatureLp);

        settings.addView(createFieldLabel(R.string.works_pref_style));
        styleChooser = new SegmentedControl(a);
        // The options appear in the order natural, faithful, concise.
        styleChooser.setItems(new int[]{
                R.string.translate_style_natural,
                R.string.translate_style_faithful,
                R.string.translate_style_concise});
        settings.addView(styleChooser,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.addBlock(content, settings);

        statusChip = new StatusChip(a);
        // Hidden until showStatus first reveals it. Nothing in this class hides it again.
        statusChip.setVisibility(View.GONE);
        LinearLayout.LayoutParams schip =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        schip.bottomMargin = ui.dimenPx(R.dimen.space_12);
        content.addView(statusChip, schip);

        ViewGroup buttonRow = ui.createRow();
        testButton = ui.createOutlinedButton(a.getString(R.string.settings_test_connection),
                0, new ActionRunnable(this, 2));
        LinearLayout.LayoutParams bt = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        bt.rightMargin = ui.dimenPx(R.dimen.space_sm);
        buttonRow.addView(testButton, bt);
        // Both buttons get zero width with weight 1, so they split the row evenly apart from the
        // test button's right margin.
        buttonRow.addView(ui.createPrimaryButton(R.string.save,
                R.drawable.ic_check, new ActionRunnable(this, 3)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ui.addBlock(content, buttonRow);

        content.addView(ui.createSpacer(R.dimen.space_lg));

        // The scroll area gets zero height and weight 1 so it fills the space below the header.
        root.addView(ui.wrapScroll(content),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0, 1f));
    }

    /**
     * Returns a bold, full-width caption with a small bottom margin, placed above each input
     * group.
     */
    public TextView createFieldLabel(int text) {
        LayoutHelper u = this.ui;
        TextView label = u.createCaption(text);
        label.setTypeface(LayoutHelper.boldTypeface);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = u.dimenPx(R.dimen.space_xs);
        label.setLayoutParams(lp);
        return label;
    }

    @Override
    public View getHostView() {
        return root;
    }

    @Override
    public void onEnter() {
        App app = App.instance;
        // With no App instance there is nothing to wait on, so entering leaves the fields as they
        // were built.
        if (app == null) {
            return;
        }
        app.initFuture.whenComplete(new TaskCompletion(this, app, 4));
    }

    @Override
    public void onReset() {
        active = false;
    }

    public void updateKeyVisibility() {
        EditText e = apiKeyInput;
        // Changing the input type can move the cursor, so the old end position is saved and
        // restored if it still lies within the text.
        int cursor = e.getSelectionEnd();
        boolean vis = keyVisible;
        ImageView eye = eyeToggle;
        if (vis) {
            // VISIBLE_PASSWORD shows the key in plain text and still keeps suggestions off.
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (eye != null) {
                eye.setImageResource(R.drawable.ic_eye);
            }
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (eye != null) {
                eye.setImageResource(R.drawable.ic_eye_off);
            }
        }
        // getSelectionEnd returns -1 when there is no selection, and the lower bound skips that
        // case.
        if (cursor >= 0 && cursor <= e.length()) {
            e.setSelection(cursor);
        }
    }

    /**
     * Builds the config from trimmed field values. An empty base URL falls back to the default. An
     * empty model is filled for the default host; for any other host ProviderConfig would fill it
     * too, so callers check modelMissing first. The API key is passed through unchanged, even when
     * empty.
     */
    public ProviderConfig buildProviderConfig() {
        String baseUrl = readText(this.baseUrlInput);
        if (baseUrl.isEmpty()) {
            baseUrl = "https://api.deepseek.com";
        }
        String key = readText(this.apiKeyInput);
        String model = readText(this.modelInput);
        if (model.isEmpty() && baseUrl.toLowerCase(Locale.ROOT).contains("api.deepseek.com")) {
            model = "deepseek-chat";
        }
        // Slider progress 13 becomes 1.3f.
        float temperature = this.temperatureBar.getProgress() / 10.0f;
        // This name check is looser than the host check above: any URL containing deepseek, such
        // as a proxy path, is named DeepSeek even when the model was not filled.
        boolean matchesDeepseek = baseUrl.toLowerCase(Locale.ROOT).contains("deepseek");
        // Names are fixed labels, so a custom host gets the built-in custom label rather than its
        // own host name.
        String name = matchesDeepseek ? "DeepSeek" : "自定义接口";
        return new ProviderConfig(name, baseUrl, key, model, temperature);
    }

    /**
     * True when the model field is empty for a host other than the default one, the case that
     * buildProviderConfig cannot express (ProviderConfig replaces an empty model).
     */
    public boolean modelMissing() {
        String baseUrl = readText(this.baseUrlInput);
        // An empty base URL returns false, because buildProviderConfig substitutes the default
        // host, which has a model fallback.
        return readText(this.modelInput).isEmpty() && !baseUrl.isEmpty()
                && !baseUrl.toLowerCase(Locale.ROOT).contains("api.deepseek.com");
    }

    /**
     * Only one model fetch runs at a time. The button is disabled and relabelled before the work
     * goes to the background executor. The app's translationClient is used as the client when present;
     * otherwise a new ChatTranslationClient is created.
     */
    public void fetchModels(String baseUrl, String apiKey) {
        if (this.fetching) {
            return;
        }
        this.fetching = true;
        this.fetchButton.setEnabled(false);
        this.fetchButton.setText(R.string.settings_fetching_models);
        App app = App.instance;
        ChatTranslationClient client = (app != null && app.translationClient != null)
                ? app.translationClient : new ChatTranslationClient();
        // ConfirmListener kind 8 carries the client, URL and key to the background task.
        AppExecutors.network.execute(new ConfirmListener(this, client, baseUrl, apiKey, 8));
    }

    // Combines the trimmed base URL with a hash of the API key.
    public static String cacheKey(String baseUrl, String apiKey) {
        // A null key contributes 0 instead of a hash, and a null baseUrl throws
        // NullPointerException. Keys that differ only in surrounding whitespace produce the same
        // cache key.
        return baseUrl.trim() + "|" + (apiKey == null ? 0 : apiKey.trim().hashCode());
    }

    /**
     * Maps known error codes to fixed strings. Other codes use the error's own trimmed message. A
     * null error or a blank message falls back to the generic network text.
     */
    public String errorMessage(PipelineError error) {
        LayoutHelper u = this.ui;
        if (error == null) {
            return u.context.getString(R.string.error_network);
        }

        switch (error.code) {
            case NO_API_KEY:
                return u.context.getString(R.string.error_no_api_key);
            case INVALID_KEY:
                return u.context.getString(R.string.error_invalid_key);
            case INSUFFICIENT_BALANCE:
                return u.context.getString(R.string.error_insufficient_balance);
            case RATE_LIMITED:
                return u.context.getString(R.string.error_rate_limited);
            case NETWORK_TIMEOUT:
                return u.context.getString(R.string.error_network_timeout);
            default:
                String msg = error.message;
                // For example, a message of "  quota  " returns "quota".
                return (msg != null && !msg.trim().isEmpty()) ? error.message.trim() : u.context.getString(R.string.error_network);
        }
    }

    /**
     * Builds a sheet with a refresh button and one row per model, highlighting the row that
     * matches the model field. dialogRef is filled after createSheet, so the callbacks created
     * earlier can still reach the dialog.
     */
    public void showModelPicker(String baseUrl, String apiKey, List models) {
        LayoutHelper u = this.ui;
        LinearLayout content = u.createColumn();

        // A one-element array lets the callbacks built below share the dialog reference before it
        // exists. It holds null until the last line of the method runs.
        Dialog[] dialogRef = {null};
        TextView reloadButton = u.createTextButton(R.string.settings_models_refresh, R.drawable.ic_refresh, new ConfirmListener(this, dialogRef, baseUrl, apiKey, 9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = u.dimenPx(R.dimen.space_10);
        content.addView(reloadButton, lp);

        LinearLayout list = u.createColumn();
        android.graphics.drawable.Drawable bg = u.roundedBackground(R.color.surface_subtle, R.dimen.radius_control);
        list.setBackground(bg);
        // Clipping to the rounded outline keeps row ripples inside the list's corners.
        list.setClipToOutline(true);
        String current = readText(this.modelInput);
        for (int i = 0; i < models.size(); i++) {
            if (i > 0) {
                list.addView(u.createDivider());
            }
            String m = (String) models.get(i);
            // The comparison is exact against the trimmed field text, so a difference in case
            // leaves no row selected.
            boolean selected = m.equals(current);

            LinearLayout row = u.createRow();
            row.setMinimumHeight(u.dimenPx(R.dimen.row_height));
            u.applyPadding(row, R.dimen.space_14, R.dimen.space_sm);

            int bgColor = selected ? R.color.primary_container : R.color.transparent;
            android.graphics.drawable.Drawable rowBg = u.roundedBackground(bgColor, R.dimen.radius_xs);
            // Selected rows get a tinted rounded background and others a transparent one, and both
            // are wrapped in a ripple for touch feedback.
            row.setBackground(u.withRipple(rowBg));

            int textColor = selected ? R.color.primary : R.color.text_primary;
            TextView name = u.createText(m, R.dimen.text_body, textColor);
            name.setTypeface(selected ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            int iconRes = selected ? R.drawable.ic_check : R.drawable.ic_chevron_right;
            int iconColor = selected ? R.color.primary : R.color.text_muted;
            ImageView icon = u.createIcon(iconRes, iconColor, R.dimen.icon_sm);
            row.addView(icon);

            // ThreeArgRunnable kind 18 receives the model name and dialogRef for the chosen row.
            LayoutHelper.setClickAction(row, new app.task.ThreeArgRunnable(this, m, dialogRef, 18));
            list.addView(row);
        }
        content.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        CharSequence title = u.context.getText(R.string.settings_models_sheet_title);
        // The subtitle is formatted with the model count. An empty list still opens a sheet that
        // holds only the refresh button.
        String subtitle = u.context.getString(R.string.settings_models_sheet_subtitle, models.size());
        dialogRef[0] = SheetDialogs.createSheet(u, title, subtitle, content);
    }

    public static String readText(EditText input) {
        // Always returns a non-null trimmed string, so callers can test isEmpty directly.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    // Plain HTTP is only accepted for loopback and emulator host addresses.
    public static boolean isValidBaseUrl(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("https://") || normalized.startsWith("http://127.0.0.1")
                || normalized.startsWith("http://localhost") || normalized.startsWith("http://10.0.2.2");
    }

    public void showStatus(StatusChip.ChipStatus status, String text) {
        StatusChip chip = this.statusChip;
        // Each call makes the chip visible and resets it to start-aligned text of at most three
        // lines before updating it.
        chip.setVisibility(View.VISIBLE);
        chip.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        chip.setMaxLines(3);
        chip.updateStatus(status, text);
    }
}
