package com.example.d5500scan;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 扫码提示音
 */
public class SoundManage {

    public enum SoundType {
        SUCCESS
    }

    /**
     * Plays the sound of the given type once; the player is released when it completes.
     */
    public static void PlaySound(Context context, SoundType type) {
        MediaPlayer player = MediaPlayer.create(context, R.raw.barcodebeep);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
