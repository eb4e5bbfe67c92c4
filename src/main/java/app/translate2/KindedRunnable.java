/*
 * Calls cancel() on its CancelSignal when run; kind 0 and every other kind take the same call, so
 * kind does not change the outcome.
 */
package app.translate2;

import app.translate.ChatTranslationClient;

public final class KindedRunnable implements Runnable {

    public final int kind;
    public final ChatTranslationClient.CancelSignal target;

    public KindedRunnable(ChatTranslationClient.CancelSignal cancelTarget, int kind) {
        this.kind = kind;
        this.target = cancelTarget;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.cancel();
                break;
            default:
                target.cancel();
        }
    }
}
