package app.history;

import android.content.Intent;

import com.velvevex.MainActivity;

import app.host.HostActivity;

/**
 * Navigation steps of the pages, chosen by kind: 2 leaves the app for the launcher (Home's "go to
 * desktop"), 3 and 4 open the provider section of the settings tab, 7 opens the translation
 * history, and 6, 8, 9, 10, 11, 12 are the back buttons of the settings sub-pages.
 */
public final class MainActivityTask implements Runnable {
    public final HostActivity host;
    public final int kind;

    public MainActivityTask(HostActivity host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // The overlay keeps working while the user goes to the app to translate.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((MainActivity) host).startActivity(home);
                break;
            }
            case 3:
            case 4:
                host.openSettingsSection("provider");
                break;
            case 7:
                host.pushScreen(new HistoryPage(host));
                break;
            default:
                host.popScreen();
                break;
        }
    }
}
