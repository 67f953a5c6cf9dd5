/*
 * Handles a MediaPlayer error by clearing the MultiPlayer's prepared and preparing flags and
 * posting message 3 one second later.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.media.MediaPlayer;

class ErrorListener implements MediaPlayer.OnErrorListener {
    final MultiPlayer player;

    ErrorListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.isPrepared = false;
        player.isPreparing = false;
        // Message 3 skips to the next track only if a list is still playing.
        player.handler.sendEmptyMessageDelayed(3, 1000);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
