/*
 * Forwards each audio focus change to the service's media player handler as message 4, carrying
 * the focus code in arg1, so the handler thread processes it.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final MediaPlaybackService service;

    AudioFocusListener(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.mediaPlayerHandler.obtainMessage(4, focusChange, 0).sendToTarget();
    }
}
