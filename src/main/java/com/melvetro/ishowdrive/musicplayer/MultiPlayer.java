/*
 * Wraps one MediaPlayer for the service and tracks its preparation state in flags that the
 * listener classes update. open() resets the player, attaches the four listeners and sets an HTTP
 * Basic Authorization header. It then starts asynchronous preparation, and PreparedListener later
 * marks the player ready and starts playback unless pauseWhenReady is set. Failures while opening
 * go to the error listener instead of being thrown. The remaining methods delegate directly to
 * MediaPlayer.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;

import com.melvetro.ishowdrive.util.SdkVersion;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MultiPlayer {
    final MediaPlaybackService service;
    MediaPlayer player;
    Handler handler;
    boolean isPrepared = false;
    /**
     * Read by PreparedListener: when true, preparation finishes without starting playback.
     */
    boolean pauseWhenReady = false;
    boolean isPreparing = false;
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;

    public MultiPlayer(MediaPlaybackService service) {
        this.service = service;
        player = new MediaPlayer();
        isPrepared = false;
        pauseWhenReady = false;
        isPreparing = false;
        preparedListener = new PreparedListener(this);
        bufferingUpdateListener = new BufferingUpdateListener(this);
        completionListener = new CompletionListener(this);
        errorListener = new ErrorListener(this);
        // Keeps the CPU awake during playback through a partial wake lock held by MediaPlayer.
        player.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void open(String path) {
        try {
            // Cleared on every open so a newly opened track plays as soon as it is prepared.
            pauseWhenReady = false;
            // Drops the previous source and clears isPrepared, since a MediaPlayer must be reset
            // before a new data source can be set.
            reset();
            player.setOnPreparedListener(preparedListener);
            player.setOnBufferingUpdateListener(bufferingUpdateListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);

            // The stored preference is Base64-decoded, paired with a fixed user id, re-encoded and
            // sent as a Basic Authorization header.
            String password = service.preferences.getString(DebugLog.getPasswordKey(), "");
            password = new String(Base64.decode(password, Base64.NO_WRAP));
            String userpass = "userid:" + password;
            String encodedBytes = Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Basic " + encodedBytes);

            if (SdkVersion.isIceCreamSandwichOrLater()) {
                player.setDataSource(service, Uri.parse(path), headers);
            } else if (SdkVersion.canSetHeadersByReflection()) {
                try {
                    // The header-taking setDataSource overload is looked up by reflection, and any
                    // reflection failure is wrapped in IOException so it reaches the shared catch
                    // below.
                    Method setDataSourceMethod = player.getClass().getMethod("setDataSource",
                            new Class[]{Context.class, Uri.class, Map.class});
                    setDataSourceMethod.invoke(player, new Object[]{service, Uri.parse(path), headers});
                } catch (NoSuchMethodException e) {
                    throw new IOException(e);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                } catch (InvocationTargetException e) {
                    throw new IOException(e);
                }
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous, and completion arrives through PreparedListener.
            player.prepareAsync();

            // Set after prepareAsync so a throwing call leaves the flag unchanged.
            isPreparing = true;
            MediaPlaybackService.notifyChange(service, "com.melvetro.ishowdrive.musicplayer.preparechanged");

        } catch (IOException ex) {
            // Open failures go through the same error listener as playback errors, with
            // MEDIA_ERROR_UNKNOWN and extra 0.
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public void start() {
        // Wrapping the message in an Exception logs the caller's stack trace.
        DebugLog.log(new Exception("MultiPlayer.start called"));
        player.start();
    }

    public void reset() {
        player.reset();
        isPrepared = false;
    }

    public void release() {
        reset();
        player.release();
    }

    public void pause() {
        player.pause();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long seek(long whereto) {
        // MediaPlayer.seekTo takes an int, so the position is narrowed. The requested value is
        // returned, not the position actually reached.
        player.seekTo((int) whereto);
        return whereto;
    }

    public void setVolume(float vol) {
        player.setVolume(vol, vol);
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
