/*
 * Runs the service's playback events on one handler, keyed by message code: 1 track ended, 2
 * release the wake lock, 3 advance while a list plays, 4 audio focus change, 5 and 6 volume fades.
 * Fades repost themselves every 10 ms and keep their level in this handler's volume field. Focus
 * losses pause and set the service's pausedByTransientLoss and paused flags. A later gain reads
 * those flags to choose between resuming and fading the volume back up.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.melvetro.ishowdrive.util.Logger;
import com.melvetro.ishowdrive.util.SdkVersion;

/**
 * Handles track end, wake lock, audio focus and volume fade messages for the service.
 */
class MediaPlayerHandler extends Handler {
    final MediaPlaybackService service;
    /**
     * Current fade level, from 0.2 to 1.0 during fades. It is set to 0 just before a
     * transient-loss resume.
     */
    float volume = 1.0f;

    MediaPlayerHandler(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        DebugLog.log("mMediaplayerHandler.handleMessage " + msg.what);

        switch (msg.what) {
            case 1: // track ended
                // Repeat mode 1 replays the same track from the start instead of advancing.
                if (service.repeatMode == 1) {
                    service.seek(0);
                    service.play();
                } else {
                    service.gotoNext(false);
                }
                break;
            case 2: // release the wake lock
                service.wakeLock.release();
                break;

            case 3: // advance to the next track while a list is playing
                if (service.isPlayingList) {
                    service.gotoNext(true);
                }
                break;

            case 4: // audio focus change, forwarded by AudioFocusListener
                switch (msg.arg1) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Logger.debug("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS");
                        if (service.isPlaying()) {
                            service.pausedByTransientLoss = false;
                            if (SdkVersion.isNotificationPauseSupported()) {
                                service.paused = true;
                                service.pause(false);
                            } else {
                                service.paused = false;
                                service.pause();
                            }
                        }
                        // pause() runs again even when not playing, so a focus loss always leaves
                        // the player paused.
                        service.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Cancels any pending fade-up so the two self-reposting loops do not fight
                        // over volume.
                        service.mediaPlayerHandler.removeMessages(6);
                        service.mediaPlayerHandler.sendEmptyMessage(5);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Logger.debug("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                        if (service.isPlaying()) {
                            // Only a transient loss while playing sets this flag, which lets
                            // AUDIOFOCUS_GAIN resume playback later.
                            service.pausedByTransientLoss = true;
                            if (SdkVersion.isNotificationPauseSupported()) {
                                service.paused = true;
                                service.pause(false);
                            } else {
                                service.paused = false;
                                service.pause();
                            }
                        }
                        service.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Logger.debug("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_GAIN");
                        // Resumes only if the pause came from a transient loss. Otherwise, for
                        // example after ducking, it ramps the volume back up.
                        if (!service.isPlaying() && service.pausedByTransientLoss) {
                            service.pausedByTransientLoss = false;
                            service.paused = false;
                            // Playback restarts from silence. Nothing in this branch posts a
                            // fade-up.
                            volume = 0f;
                            service.multiPlayer.setVolume(volume);
                            service.play();
                        } else {
                            service.mediaPlayerHandler.removeMessages(5);
                            service.mediaPlayerHandler.sendEmptyMessage(6);
                        }
                        break;
                    default:
                        Logger.warn("MediaPlaybackService", "Unknown audio focus change code");
                }
                break;

            case 5: // fade volume down
                // Steps of 0.05 every 10 ms: from 1.0 it takes about 16 steps, roughly 160 ms, to
                // reach the 0.2 floor. That floor is then clamped exactly.
                volume -= .05f;
                if (volume > .2f) {
                    service.mediaPlayerHandler.sendEmptyMessageDelayed(5, 10);
                } else {
                    volume = .2f;
                }
                service.multiPlayer.setVolume(volume);
                break;
            case 6: // fade volume up
                // The rise is five times slower than the fall: from 0.2 to 1.0 takes about 80
                // steps, roughly 0.8 s, before clamping at 1.0.
                volume += .01f;
                if (volume < 1.0f) {
                    service.mediaPlayerHandler.sendEmptyMessageDelayed(6, 10);
                } else {
                    volume = 1.0f;
                }
                service.multiPlayer.setVolume(volume);
                break;
        }
    }
}
