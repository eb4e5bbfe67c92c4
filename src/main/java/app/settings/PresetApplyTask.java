/*
 * Fills the provider form with one of two presets. Mode 0 sets the built-in default endpoint,
 * model name and temperature; any other mode empties the form for a custom address and focuses the
 * Base URL field. Both modes clear the cached model list so the next model lookup fetches again,
 * and both confirm through the host, which must be a MainActivity.
 */
package app.settings;

import com.velvevex.MainActivity;
import com.velvevex.R;

import app.host.HostActivity;

import java.util.Collections;

public final class PresetApplyTask implements Runnable {
    public final int presetMode;
    public final ProviderSettingsController owner;
    public final HostActivity host;

    public PresetApplyTask(ProviderSettingsController owner, HostActivity host, int presetMode) {
        this.presetMode = presetMode;
        this.owner = owner;
        this.host = host;
    }

    @Override
    public final void run() {
        int mode = this.presetMode;
        HostActivity host = this.host;
        ProviderSettingsController owner = this.owner;
        switch (mode) {
            case 0: {
                owner.baseUrlInput.setText("https://api.deepseek.com");
                owner.modelInput.setHint(R.string.settings_model_name_hint);
                owner.modelInput.setText("deepseek-chat");
                // Progress 13 reads as 1.3 on the tenths scale that UiStateUpdateTask uses for
                // this bar.
                owner.temperatureBar.setProgress(13);
                owner.modelItems = Collections.emptyList();
                owner.modelItemsKey = "";
                ((MainActivity) host).showMessage("已填入 DeepSeek 默认配置");
                return;
            }
            default: {
                owner.baseUrlInput.setText("");
                owner.modelInput.setText("");
                owner.modelInput.setHint(R.string.settings_model_name_custom_hint);
                owner.modelItems = Collections.emptyList();
                owner.modelItemsKey = "";
                owner.baseUrlInput.requestFocus();
                ((MainActivity) host).showMessage("请填写自定义地址并输入或选择模型");
                return;
            }
        }
    }
}
