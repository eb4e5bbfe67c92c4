/*
 * Forwards every SeekBar progress value to a SettingsSliderListener, held as an IntConsumer. Touch
 * start and stop events are ignored.
 */
package app.settings;

import android.widget.SeekBar;

import java.util.function.IntConsumer;

public final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final IntConsumer progressConsumer;

    public ProgressSeekListener(
            SettingsSliderListener settingsPanel) {
            // SettingsSliderListener must implement IntConsumer for this assignment to compile.
            this.progressConsumer = settingsPanel;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is ignored, so programmatic setProgress calls reach the consumer too.
            this.progressConsumer.accept(progress);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
