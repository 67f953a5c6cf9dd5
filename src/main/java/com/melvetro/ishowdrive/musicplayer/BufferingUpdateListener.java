/*
 * Logs a streaming MediaPlayer's buffering progress, as a whole percentage, through DebugLog under
 * the playback service's log tag.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.media.MediaPlayer;

class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
    final MultiPlayer player;

    BufferingUpdateListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        DebugLog.log("buffering " + percent + "%");
    }
}
