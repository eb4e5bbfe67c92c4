/*
 * Holds an int value and an IntConsumer; running it passes the value to the consumer, or does
 * nothing if the consumer is null.
 */
package app.ui;

import java.util.function.IntConsumer;

public final class IntConsumerRunnable implements Runnable {
    // Selects the call site; every kind passes the value to the consumer.
    public final int kind;
    public final IntConsumer consumer;
    public final int value;

    /**
     * Takes the value first and the consumer last. No argument is checked, so a null consumer is
     * stored here and simply skipped by run.
     */
    public IntConsumerRunnable(int value, int kind, IntConsumer consumer) {
        this.kind = kind;
        this.consumer = consumer;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (consumer != null) {
                    consumer.accept(value);
                }
                return;
            default:
                if (consumer != null) {
                    consumer.accept(value);
                }
                return;
        }
    }
}
