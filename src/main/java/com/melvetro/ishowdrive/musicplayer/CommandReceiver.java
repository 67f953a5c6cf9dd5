/*
 * Turns broadcast intents into playback calls on the service. A command can come as a "command"
 * string extra or as a full action name. Only the first matching branch runs, and unknown input is
 * ignored. User pauses clear the service's pausedByTransientLoss and paused flags, which the focus
 * handler and the stop-self check read later.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CommandReceiver extends BroadcastReceiver {
    final MediaPlaybackService service;

    /* package */
    CommandReceiver(MediaPlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String cmd = intent.getStringExtra("command");
        DebugLog.log("mIntentReceiver.onReceive " + action + " / " + cmd);

        // Next and previous pass straight to the service. The true argument to gotoNext differs
        // from the false that MediaPlayerHandler uses when a track ends on its own.
        if ("next".equals(cmd)
                || "com.melvetro.ishowdrive.musicplayer.musicservicecommand.next".equals(action)) {
            service.gotoNext(true);

        } else if ("previous".equals(cmd)
                || "com.melvetro.ishowdrive.musicplayer.musicservicecommand.previous".equals(action)) {
            service.previous();

        } else if ("togglepause".equals(cmd)
                || "com.melvetro.ishowdrive.musicplayer.musicservicecommand.togglepause".equals(action)) {
            if (service.isPlaying()) {
                service.pause();
                // A user pause clears pausedByTransientLoss so a later AUDIOFOCUS_GAIN does not
                // resume playback on its own.
                service.pausedByTransientLoss = false;
                service.paused = false;
            } else {
                service.play();
            }

        } else if ("pause".equals(cmd)
                || "com.melvetro.ishowdrive.musicplayer.musicservicecommand.pause".equals(action)) {
            service.pause();
            service.pausedByTransientLoss = false;
            service.paused = false;

        } else if ("stop".equals(cmd)) {
            service.pause();
            service.pausedByTransientLoss = false;
            service.paused = false;
            service.seek(0);

        } else if ("com.melvetro.ishowdrive.musicplayer.musicservicecommand.notificationtogglepause".equals(action)) {
            if (service.isPlaying()) {
                service.pause(false);
                service.pausedByTransientLoss = false;
                // paused stays true here, unlike the plain togglepause, and StopSelfHandler will
                // not stop the service while it is set.
                service.paused = true;
            } else {
                service.play();
            }
        } else if ("com.melvetro.ishowdrive.musicplayer.musicservicecommand.notificationclose".equals(action)) {
            service.pause();
            service.pausedByTransientLoss = false;
            service.paused = false;
            // Passing true also removes the foreground notification.
            service.stopForeground(true);
        }
    }
}
