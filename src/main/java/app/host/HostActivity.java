package app.host;

import app.ui.ViewHost;

/**
 * The activity that hosts the app's screens (MainActivity). Pages keep it as their host to push
 * and pop screens, open a settings section and show short messages.
 */
public interface HostActivity {
    void pushScreen(ViewHost screen);

    void popScreen();

    void openSettingsSection(String section);

    void showMessage(String message);
}
