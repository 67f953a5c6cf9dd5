/*
 * When a track finishes, this keeps the CPU awake for up to 30 seconds and posts messages 1 and
 * then 2 to the MultiPlayer's handler.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final MultiPlayer player;

    CompletionListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The wake lock holds the CPU until the handler has moved on; message 2 releases it.
        player.service.wakeLock.acquire(30000);
        player.handler.sendEmptyMessage(1);
        // Both messages go to the same handler with no delay, so 1 is handled before 2.
        player.handler.sendEmptyMessage(2);
    }
}
