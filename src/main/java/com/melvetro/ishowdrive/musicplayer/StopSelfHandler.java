package com.melvetro.ishowdrive.musicplayer;

import android.os.Handler;
import android.os.Message;

class StopSelfHandler extends Handler {
    final MediaPlaybackService service;

    /* package */
    StopSelfHandler(MediaPlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Check again that we really should stop now. If the
        // service was not bound to, stop the service.
        if (!service.isPlaying() && !service.pausedByTransientLoss && !service.paused
                && !service.serviceInUse
                && !service.mediaPlayerHandler.hasMessages(1)) {
            // A pending track-end message counts as activity. Passing the start id makes stopSelf
            // do nothing if a newer start request has arrived.
            service.stopSelf(service.serviceStartId);
        }
    }
}
