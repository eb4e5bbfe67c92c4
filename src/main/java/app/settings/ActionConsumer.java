/*
 * Routes one Consumer callback by kind: kind 0 passes a switch's Boolean state on to usage stats,
 * and any other kind hands an update release back to the settings page.
 */
package app.settings;

import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.UpdateClient;

import java.util.function.Consumer;

public final class ActionConsumer implements Consumer {
    public final int kind;
    public final SettingsPage host;

    public ActionConsumer(SettingsPage host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void accept(Object obj) {
        int i = this.kind;
        SettingsPage page = this.host;
        switch (i) {
            case 0:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                // While suppressSwitchListener is set, the new state is dropped and the
                // usage-stats setting stays unchanged.
                if (!page.suppressSwitchListener) {
                    UsageStatsClient.setEnabled(booleanValue);
                    return;
                }
                return;
            default:
                page.applyUpdateRelease((UpdateClient.Release) obj);
                return;
        }
    }
}
