/*
 * A started and bindable service that plays one list of URLs through a MultiPlayer and holds the
 * track index, repeat mode and play flags that its listeners, handlers and receiver read and
 * change. onStartCommand loads the list and opens the track at position. play, pause, gotoNext and
 * previous then move through it, and each change is broadcast with the current track and the
 * player's flags. When the service goes idle (started, unbound, paused, or at the list's end),
 * message 0 is posted to the stop-self handler 60 seconds ahead, and any start or bind removes it.
 * Every field is built in onCreate, which must run before anything else.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

/**
 * Plays a list of tracks streamed over HTTP. Started with a "list" of track URLs and a "position",
 * and driven by the broadcasts that CommandReceiver handles.
 */
public class MediaPlaybackService extends Service {
    MediaPlayerHandler mediaPlayerHandler;
    MultiPlayer multiPlayer;
    StopSelfHandler stopSelfHandler;
    AudioFocusListener audioFocusListener;
    CommandReceiver commandReceiver;
    AudioManager audioManager;
    SharedPreferences preferences;
    PowerManager.WakeLock wakeLock;
    int repeatMode;
    /**
     * These are the track URLs from the start intent. The field stays null until an intent with
     * "list" arrives, and notifyChange checks for that.
     */
    String[] list;
    /**
     * Index into list of the track opened last. gotoNext and previous keep it within 0 to
     * list.length - 1.
     */
    int position;
    /**
     * Set when a list is loaded and cleared when gotoNext runs past the last track without force.
     * gotoNext and previous do nothing while it is false.
     */
    boolean isPlayingList = false;
    boolean pausedByTransientLoss = false;
    boolean paused = false;
    /**
     * True from onBind or onRebind until onUnbind.
     */
    boolean serviceInUse = false;
    /**
     * Id of the latest start request, or -1 before the first one.
     */
    int serviceStartId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 = off, 1 = repeat the current track.
        repeatMode = preferences.getInt("repeatmode", 0);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaPlaybackService");
        // Message 2 may release the lock after its timeout has already done so.
        wakeLock.setReferenceCounted(false);
        // The handler is created before MultiPlayer and handed to it, because the player's
        // listeners post through player.handler.
        mediaPlayerHandler = new MediaPlayerHandler(this);
        multiPlayer = new MultiPlayer(this);
        multiPlayer.setHandler(mediaPlayerHandler);
        stopSelfHandler = new StopSelfHandler(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener(this);
        commandReceiver = new CommandReceiver(this);
        // Every command action is registered, so the receiver gets the base action carrying a
        // "command" extra as well as the suffixed next, previous, pause and notification-button
        // actions.
        IntentFilter filter = new IntentFilter("com.melvetro.ishowdrive.musicplayer.musicservicecommand");
        filter.addAction("com.melvetro.ishowdrive.musicplayer.musicservicecommand.next");
        filter.addAction("com.melvetro.ishowdrive.musicplayer.musicservicecommand.previous");
        filter.addAction("com.melvetro.ishowdrive.musicplayer.musicservicecommand.togglepause");
        filter.addAction("com.melvetro.ishowdrive.musicplayer.musicservicecommand.pause");
        filter.addAction("com.melvetro.ishowdrive.musicplayer.musicservicecommand.notificationtogglepause");
        filter.addAction("com.melvetro.ishowdrive.musicplayer.musicservicecommand.notificationclose");
        registerReceiver(commandReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceStartId = startId;
        // A new start cancels any pending idle stop before deciding whether a track opens.
        stopSelfHandler.removeCallbacksAndMessages(null);
        // A sticky restart with a null intent, or an intent without "list", keeps the current list
        // and position untouched.
        if (intent != null && intent.getStringArrayExtra("list") != null) {
            list = intent.getStringArrayExtra("list");
            position = intent.getIntExtra("position", 0);
            isPlayingList = true;
            // position must index into list. For example, list {a.mp3, b.mp3} with position 1
            // opens b.mp3.
            multiPlayer.open(list[position]);
        }
        // The idle timer is re-armed on every start, so message 0 fires 60 seconds later unless
        // another start or a bind removes it first.
        stopSelfHandler.sendEmptyMessageDelayed(0, 60000);
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        serviceInUse = true;
        // The idle stop is cancelled for as long as a client is bound.
        stopSelfHandler.removeCallbacksAndMessages(null);
        // Each bind returns a fresh plain Binder, which exposes no methods of its own.
        return new Binder();
    }

    @Override
    public void onRebind(Intent intent) {
        serviceInUse = true;
        stopSelfHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        serviceInUse = false;
        stopSelfHandler.sendEmptyMessageDelayed(0, 60000);
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The player is released first. The receiver, focus listener and queued handler messages
        // are then detached so none of them reaches the released player later.
        multiPlayer.release();
        unregisterReceiver(commandReceiver);
        audioManager.abandonAudioFocus(audioFocusListener);
        mediaPlayerHandler.removeCallbacksAndMessages(null);
        stopSelfHandler.removeCallbacksAndMessages(null);
        // With reference counting off, one release frees the lock however many times acquire was
        // called.
        wakeLock.release();
        super.onDestroy();
    }

    boolean isPlaying() {
        // The prepared flag is checked first, so the MediaPlayer's own isPlaying is only asked
        // once a track is ready.
        return multiPlayer.isPrepared() && multiPlayer.player.isPlaying();
    }

    void play() {
        // Focus is requested on every call, even when no track is prepared and nothing starts.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (multiPlayer.isPrepared()) {
            multiPlayer.start();
            // Fades in from wherever the volume stands, 0 after a transient focus loss.
            mediaPlayerHandler.removeMessages(5);
            mediaPlayerHandler.sendEmptyMessage(6);
            // Notification id 1 is shared with pause(false), which replaces this notification in
            // place rather than adding a second one.
            startForeground(1, notification(true));
            notifyChange(this, "com.melvetro.ishowdrive.musicplayer.playstatechanged");
        }
    }

    void pause() {
        // The plain form drops the notification and arms the idle stop.
        pause(true);
    }

    // false keeps the service in the foreground, its notification now offering Play.
    void pause(boolean removeNotification) {
        // Returns early when not playing, so a second pause sends no extra broadcast and re-arms
        // nothing.
        if (!isPlaying()) {
            return;
        }
        multiPlayer.pause();
        if (removeNotification) {
            stopForeground(true);
            stopSelfHandler.sendEmptyMessageDelayed(0, 60000);
        } else {
            startForeground(1, notification(false));
        }
        notifyChange(this, "com.melvetro.ishowdrive.musicplayer.playstatechanged");
    }

    void seek(long whereto) {
        // A seek on an unprepared player is dropped, not queued.
        if (multiPlayer.isPrepared()) {
            multiPlayer.seek(whereto);
        }
    }

    // force wraps past the last track; without it list playback ends there.
    void gotoNext(boolean force) {
        if (!isPlayingList) {
            return;
        }
        // With list {a, b}: at position 0 this opens b. At position 1 without force, it ends list
        // playback, leaves the foreground and arms the idle stop. At position 1 with force, it
        // wraps to 0 and opens a.
        if (position == list.length - 1 && !force) {
            isPlayingList = false;
            stopForeground(true);
            stopSelfHandler.sendEmptyMessageDelayed(0, 60000);
            notifyChange(this, "com.melvetro.ishowdrive.musicplayer.playstatechanged");
            return;
        }
        position = (position + 1) % list.length;
        multiPlayer.open(list[position]);
    }

    void previous() {
        if (!isPlayingList) {
            return;
        }
        // Adding list.length before the modulo keeps the index non-negative. From 0 in a two-track
        // list, (0 + 2 - 1) % 2 = 1. Unlike gotoNext, this always wraps.
        position = (position + list.length - 1) % list.length;
        multiPlayer.open(list[position]);
    }

    /**
     * Builds one intent per change, carrying the current track URL (or null when no list is
     * loaded) and the playing, prepared and preparing flags, then broadcasts it.
     */
    static void notifyChange(MediaPlaybackService service, String what) {
        Intent intent = new Intent(what);
        intent.putExtra("track", service.list == null ? null : service.list[service.position]);
        intent.putExtra("playing", service.isPlaying());
        intent.putExtra("prepared", service.multiPlayer.isPrepared());
        intent.putExtra("preparing", service.multiPlayer.isPreparing());
        service.sendBroadcast(intent);
    }

    /**
     * Needs a loaded list, because the title is the current URL's last path segment: a URL ending
     * in /music/b.mp3 gives b.mp3. The first action's icon and label show what a tap will do, and
     * the second action closes.
     */
    Notification notification(boolean playing) {
        return new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(Uri.parse(list[position]).getLastPathSegment())
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        command("com.melvetro.ishowdrive.musicplayer.musicservicecommand.notificationtogglepause"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close",
                        command("com.melvetro.ishowdrive.musicplayer.musicservicecommand.notificationclose"))
                .build();
    }

    /**
     * Both buttons use request code 0, but their action strings differ, so their PendingIntents
     * stay distinct. setPackage limits delivery to this app's receivers.
     */
    PendingIntent command(String action) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }
}
