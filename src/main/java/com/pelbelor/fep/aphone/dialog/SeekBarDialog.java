/*
 * Shows a dialog whose seek bar sets the speed of the MediaPlayerController passed in. The
 * controller must be set before show(), since show() reads its speed at once.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;

/**
 * Sets the playback speed, from 0.5 to 1.5 times, in steps of 0.1.
 */
public class SeekBarDialog {
    private MediaPlayerController player;

    public static SeekBarDialog create() {
        return new SeekBarDialog();
    }

    public void setPlayerController(MediaPlayerController player) {
        this.player = player;
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_seek_bar);
        final TextView speedText = (TextView) dialog.findViewById(R.id.tv_speed);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sb_speed);
        // Eleven steps, 0 to 10, with speed = (progress + 5) / 10: 0 gives 0.5, 5 gives 1.0 and 10
        // gives 1.5.
        seekBar.setMax(10);
        // The inverse mapping: a speed of 1.2 gives round(12) - 5 = 7.
        seekBar.setProgress(Math.round(player.getSpeed() * 10) - 5);
        speedText.setText(speedText.getContext().getString(R.string.speed, player.getSpeed()));
        // Set after the initial progress, so opening the dialog doesn't set the player's speed
        // again. Every later change, by touch or not, goes straight to the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                float speed = (progress + 5) / 10f;
                player.setSpeed(speed);
                speedText.setText(speedText.getContext().getString(R.string.speed, speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        dialog.show();
    }
}
