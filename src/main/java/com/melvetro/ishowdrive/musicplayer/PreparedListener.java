/*
 * Runs when MultiPlayer's asynchronous preparation finishes. It opens an audio effect control
 * session for the player's session id, marks the player prepared, broadcasts prepare and metadata
 * changes, and starts playback unless pauseWhenReady is set.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final MultiPlayer player;

    PreparedListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, player.service.getPackageName());
        player.service.sendBroadcast(intent);

        // Both flags change together, so isPreparing and isPrepared are never true at the same
        // time after this point.
        player.isPrepared = true;
        player.isPreparing = false;
        MediaPlaybackService.notifyChange(player.service, "com.melvetro.ishowdrive.musicplayer.preparechanged");
        MediaPlaybackService.notifyChange(player.service, "com.melvetro.ishowdrive.musicplayer.metachanged");

        // open() clears pauseWhenReady, so by default a newly opened track starts playing as soon
        // as it is ready.
        if (!player.pauseWhenReady) {
            player.service.play();
        }
    }
}
