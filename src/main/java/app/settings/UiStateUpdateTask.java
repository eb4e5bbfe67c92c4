/*
 * Copies loaded provider settings into the ProviderSettingsController's form fields, temperature
 * bar and style chooser, and does nothing once the controller is no longer active.
 */
package app.settings;

import com.velvevex.R;
import com.velvevex.core.TranslateStyle;

public final class UiStateUpdateTask implements Runnable {
    public final ProviderSettingsController owner;
    public final String baseUrlText;
    public final String modelText;
    public final String apiKeyText;
    public final float temperature;
    public final TranslateStyle style;

    public UiStateUpdateTask(ProviderSettingsController owner, String baseUrlText, String modelText, String apiKeyText, float temperature, TranslateStyle style) {
        this.owner = owner;
        this.baseUrlText = baseUrlText;
        this.modelText = modelText;
        this.apiKeyText = apiKeyText;
        this.temperature = temperature;
        this.style = style;
    }

    @Override
    public final void run() {
        ProviderSettingsController owner = this.owner;
        if (!owner.active) {
            return;
        }
        owner.baseUrlInput.setText(this.baseUrlText);
        owner.modelInput.setText(this.modelText);
        owner.apiKeyInput.setText(this.apiKeyText);
        // The bar holds tenths from 0 to 15: temperature 0.7 gives 7, 2.0 is clamped to 15 and any
        // negative value to 0. The label then shows the clamped value, so 2.0 displays as 1.5.
        int progress = Math.max(0, Math.min(15, Math.round(this.temperature * 10.0f)));
        owner.temperatureBar.setProgress(progress);
        owner.temperatureLabel.setText(owner.ui.context.getString(R.string.settings_temperature, Float.valueOf(((float)progress) / 10.0f)));
        // This is the reverse of the mapping in ActionRunnable: FAITHFUL is 1, CONCISE is 2, and
        // NATURAL or any other style is 0.
        int styleIndex = 0;
        TranslateStyle faithful = TranslateStyle.FAITHFUL;
        TranslateStyle current = this.style;
        if (current == faithful) {
            styleIndex = 1;
        } else if (current == TranslateStyle.CONCISE) {
            styleIndex = 2;
        }
        owner.styleChooser.selectIndex(styleIndex, false, false);
    }
}
