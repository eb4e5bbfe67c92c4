/*
 * Handles the model panel's top-level actions, chosen by kind: refreshing models on the IO
 * executor, showing the import picker, editing the download mirror URL, and confirming a saved
 * mirror. The import picker is built row by row with LayoutHelper, and each row passes its index
 * to ModelImportChoice. The mirror dialog passes the field's value to SettingsActionConsumer kind
 * 0 through DialogInputListener. Work that needs the model manager is skipped when App.instance or
 * its model manager is missing.
 */
package app.settings;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.model.ModelManifest;

import app.concurrent.AppExecutors;
import app.overlay.DialogInputListener;
import app.ui.DialogHelper;
import app.ui.DialogRunnable;
import app.ui.LayoutHelper;

import java.util.List;

public final class ModelSettingsAction implements Runnable {
    public final int kind;
    public final ModelSettingsPanel settings;

    public ModelSettingsAction(ModelSettingsPanel settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ModelSettingsPanel settings = this.settings;
                App app = App.instance;
                if (app != null && app.modelManager != null) {
                    AppExecutors.io.execute(new ModelRefreshTask(settings, app, 0));
                }
                return;
            }
            case 1: {
                ModelSettingsPanel settings = this.settings;
                App app = App.instance;
                if (app != null && app.modelManager != null) {
                    List entries = app.modelManager.getManifest().entries;
                    // One extra slot holds the archive row at index 0; for example, a manifest
                    // with 3 entries gives 4 labels, with the entries at indices 1 to 3.
                    int count = entries.size() + 1;
                    String[] labels = new String[count];
                    labels[0] = "\u5bfc\u5165\u6a21\u578b\u538b\u7f29\u5305\uff08.zip\uff0c\u81ea\u52a8\u6821\u9a8c\u9632\u7a7f\u8d8a\uff09";
                    for (int i = 0; i < entries.size(); i++) {
                        labels[i + 1] = "\u5bfc\u5165 " + ((ModelManifest.ModelEntry) entries.get(i)).fileName;
                    }
                    LayoutHelper builder = settings.layoutBuilder;
                    ModelImportChoice onChoice = new ModelImportChoice(settings, entries);
                    CharSequence title = builder.context.getText(R.string.settings_models_import_local);
                    // The one-element array lets click handlers created before the dialog exists
                    // reach it once showDialog returns and slot 0 is filled.
                    Dialog[] dialogs = {null};
                    LinearLayout list = builder.createColumn();
                    // Clipping to the rounded background keeps the row ripples inside the list's
                    // rounded corners.
                    list.setBackground(builder.roundedBackground(R.color.surface_subtle, R.dimen.radius_button));
                    list.setClipToOutline(true);
                    for (int i = 0; i < count; i++) {
                        // Dividers go only between rows, so n rows get n - 1 dividers.
                        if (i > 0) {
                            list.addView(builder.createDivider());
                        }
                        LinearLayout row = builder.createRow();
                        row.setMinimumHeight(builder.dimenPx(R.dimen.row_height));
                        builder.applyPadding(row, R.dimen.space_md, R.dimen.space_sm);
                        row.setBackground(builder.withRipple(builder.roundedBackground(R.color.transparent, R.dimen.radius_xs)));
                        TextView label = builder.createBodyText(labels[i]);
                        label.setMaxLines(2);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        // A width of 0 with weight 1 lets the label fill the space left by the
                        // chevron, and -2 is WRAP_CONTENT height; long names wrap to two lines and
                        // then end with an ellipsis.
                        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
                        row.addView(builder.createIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm));
                        // Row i picks choice i; the dialog itself is filled in once it is shown
                        LayoutHelper.setClickAction(row, new DialogRunnable(dialogs, onChoice, i, 0));
                        list.addView(row);
                    }
                    // The mirror dialog passes R.string.save and a listener, while this one passes
                    // 0 and null, so tapping a row is how a choice is made.
                    dialogs[0] = DialogHelper.showDialog(builder, title, list, R.string.cancel, 0, false, null);
                }
                return;
            }
            case 2: {
                ModelSettingsPanel settings = this.settings;
                App app = App.instance;
                String modelMirrorBaseUrl;
                if (app != null && app.settings != null) {
                    modelMirrorBaseUrl = app.settings.getModelMirrorBaseUrl();
                } else {
                    // Without settings the field starts empty.
                    modelMirrorBaseUrl = "";
                }
                LayoutHelper builder = settings.layoutBuilder;
                String title = builder.context.getString(R.string.settings_models_mirror_title);
                // app may be null here and is handed to the save handler as is.
                SettingsActionConsumer onSave = new SettingsActionConsumer(settings, app, 0);
                ViewGroup content = builder.createColumn();
                TextView hint = builder.createCaption("\u7559\u7a7a\u4f7f\u7528\u9ed8\u8ba4 HuggingFace + hf-mirror.com \u53cc\u6e90\uff1b\u586b\u5165\u81ea\u5b9a\u4e49 HTTPS \u955c\u50cf\u53ef\u4f18\u5148\u8d70\u8be5\u6e90\u3002");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = builder.dimenPx(R.dimen.space_12);
                content.addView(hint, params);
                EditText input = builder.createInput("https://hf-mirror.com", modelMirrorBaseUrl);
                // Puts the cursor after the prefilled URL; the null check covers a stored URL that
                // is null.
                if (modelMirrorBaseUrl != null) {
                    input.setSelection(modelMirrorBaseUrl.length());
                }
                content.addView(input, new LinearLayout.LayoutParams(-1, -2));
                DialogHelper.showDialog(builder, title, content, R.string.cancel, R.string.save, false,
                        new DialogInputListener(2, input, onSave));
                // Focus is requested after the dialog is shown, so the field is ready for typing.
                input.requestFocus();
                return;
            }
            default: {
                ModelSettingsPanel settings = this.settings;
                // Reached for kind 3 and above; the fixed confirmation and the manifest reload
                // happen only while the panel is attached.
                if (settings.attached) {
                    ((MainActivity) settings.host).showMessage("\u4e0b\u8f7d\u6e90\u5df2\u66f4\u65b0");
                    settings.loadManifest();
                }
                return;
            }
        }
    }
}
