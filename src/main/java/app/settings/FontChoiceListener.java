/*
 * Handles a font choice by index. Index 1 needs the LXGW font file, whose presence is fixed when
 * the listener is built; any other index selects the system font.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.MainActivity;

import app.concurrent.AppExecutors;

import java.util.function.IntConsumer;

public final class FontChoiceListener implements IntConsumer {
    public final BubbleSettingsPage owner;
    public final boolean installed;
    public final App app;

    public FontChoiceListener(BubbleSettingsPage bubbleSettingsPage, boolean lxgwFontFileExists, App app) {
        this.owner = bubbleSettingsPage;
        this.installed = lxgwFontFileExists;
        this.app = app;
    }

    @Override
    public final void accept(int n) {
        BubbleSettingsPage bubbleSettingsPage = owner;
        // Index 1 is the LXGW font; if its file is missing, the user is sent to ModelSettingsPanel
        // and fontName stays unchanged.
        if (n == 1 && !installed) {
            ((MainActivity) bubbleSettingsPage.host).showMessage("\u5c1a\u672a\u4e0b\u8f7d\u971e\u9e5c\u6587\u6977\uff0c\u6b63\u5728\u524d\u5f80\u8bed\u8a00\u5305\u9875");
            ((MainActivity) bubbleSettingsPage.host).pushScreen(new ModelSettingsPanel(bubbleSettingsPage.host));
        } else {
            // Any index other than 1 maps to system, and the new fontName is applied by
            // FontAndBubbleApplier kind 0 on the io executor.
            owner.fontName = n == 1 ? "lxgw_wenkai" : "system";
            AppExecutors.io.execute(new FontAndBubbleApplier(owner, app, 0));
        }
    }
}
