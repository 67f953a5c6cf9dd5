/*
 * Drives MediaPlaybackService under Robolectric on a paused main looper. start() registers fake
 * media for two URLs, stores preferences, creates the service with a start intent and runs the
 * queued work. Each test then sends command broadcasts, fires callbacks on the shadow player or
 * audio manager, or advances the looper clock with idle(), and asserts on playback state,
 * notification title, volume, broadcasts and self-stop. The MediaPlayer shadow is swapped for one
 * that records the headers given to setDataSource, so the Authorization header can be checked.
 */
package com.melvetro.ishowdrive.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Naming the shadow in the class-level Config makes every MediaPlayer in every test here use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlaybackServiceTest.HeaderRecordingMediaPlayer.class)
public class MediaPlaybackServiceTest {
    /**
     * start() registers media for both URLs, and their last path segments, a.mp3 and b.mp3, are
     * what title() returns.
     */
    static final String A = "http://localhost/music/a.mp3";
    static final String B = "http://localhost/music/b.mp3";
    /**
     * The base action reads the command from the "command" extra. Suffixed forms such as COMMAND +
     * ".next" carry it in the action instead.
     */
    static final String COMMAND = "com.melvetro.ishowdrive.musicplayer.musicservicecommand";

    // ShadowMediaPlayer keys its media without the headers, so they are recorded here.
    @Implements(MediaPlayer.class)
    public static class HeaderRecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static, so it holds the headers from the most recent call, which may have come from an
         * earlier test.
         */
        static Map<String, String> headers;

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
                throws IOException {
            HeaderRecordingMediaPlayer.headers = headers;
            // Calling through keeps the normal data-source lookup, so addMediaInfo and
            // addException still apply to these URLs.
            super.setDataSource(context, uri, headers);
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<MediaPlaybackService> controller;
    MediaPlaybackService service;

    /**
     * repeatMode goes into "repeatmode", which onCreate reads once, so it must be stored before
     * create(). durationMs sets each fake track's length, and position picks the first track.
     */
    void start(int repeatMode, int durationMs, int position) {
        for (String url : new String[]{A, B}) {
            // A preparation delay of 0 lets a track become prepared as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        // The test for Basic credentials expects the decoded "secret" to follow "userid:" in the
        // Authorization header.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("password", Base64.encodeToString("secret".getBytes(), Base64.NO_WRAP))
                .putInt("repeatmode", repeatMode).commit();
        Intent intent = new Intent().putExtra("list", new String[]{A, B}).putExtra("position", position);
        // startCommand(0, 1) passes start id 1, which the self-stop test expects back from
        // stopSelf.
        controller = Robolectric.buildService(MediaPlaybackService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // Runs the open, prepare and start work already posted to the main looper.
        idle(0);
    }

    void idle(long ms) {
        // Moves the paused looper's clock forward by ms and runs everything due by then, so
        // delayed messages such as the one-second error skip fire at exact times. idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void send(String action, String command) {
        // Reaches the receiver registered in onCreate. command is null for the suffixed actions.
        app.sendBroadcast(new Intent(action).putExtra("command", command));
        idle(0);
    }

    String title() {
        // Reads the title from the notification most recently passed to startForeground.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    float volume() {
        // Reads only the left channel of the current MediaPlayer's volume, as the shadow recorded
        // it.
        return shadowOf(service.multiPlayer.player).getLeftVolume();
    }

    List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Collects every broadcast the application has sent, including the test's own commands, in
        // send order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void playsTheListTrackWithBasicCredentials() {
        // The track at position 1 is b.mp3, and it plays at once because its media info has no
        // prepare delay.
        start(0, 1000, 1);
        assertEquals("Basic " + Base64.encodeToString("userid:secret".getBytes(), Base64.NO_WRAP),
                HeaderRecordingMediaPlayer.headers.get("Authorization"));
        assertTrue(service.isPlaying());
        assertEquals("b.mp3", title());
        // The player is expected to announce an audio-effect session and a metachanged event, not
        // only a play-state change.
        assertTrue(broadcasts().contains(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION));
        assertTrue(broadcasts().contains("com.melvetro.ishowdrive.musicplayer.metachanged"));
        assertTrue(broadcasts().contains("com.melvetro.ishowdrive.musicplayer.playstatechanged"));
    }

    @Test
    public void commandsWrapThePlayListAndPause() {
        // 100-second tracks keep completion out of the way. Starting at a.mp3, previous wraps to
        // b.mp3 and next wraps back, and togglepause works both as an action suffix and as a
        // command extra.
        start(0, 100000, 0);
        send(COMMAND, "previous");
        assertEquals("b.mp3", title());
        send(COMMAND + ".next", null);
        assertEquals("a.mp3", title());
        send(COMMAND + ".togglepause", null);
        assertFalse(service.isPlaying());
        send(COMMAND, "togglepause");
        assertTrue(service.isPlaying());
        send(COMMAND + ".pause", null);
        assertFalse(service.isPlaying());
        // After resuming and 300 ms of play, stop is expected to halt playback and rewind to 0
        // without stopping the service.
        send(COMMAND, "togglepause");
        idle(300);
        send(COMMAND, "stop");
        assertFalse(service.isPlaying());
        assertEquals(0, service.multiPlayer.getCurrentPosition());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextWithoutAListDoesNothing() {
        // Starting without a list leaves list null and isPlayingList false.
        controller = Robolectric.buildService(MediaPlaybackService.class).create().startCommand(0, 1);
        service = controller.get();
        // Because no list is loaded, next must neither open a track nor start playback.
        send(COMMAND, "next");
        assertFalse(service.multiPlayer.isPreparing());
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationTogglesAndCloses() throws Exception {
        start(0, 100000, 0);
        // The first action is Pause while playing. Tapping it must keep the service in the
        // foreground and swap the button to Play.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle(0);
        assertFalse(service.isPlaying());
        assertTrue(service.paused);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Play", notification.actions[0].title);
        assertFalse(shadowOf(service).isForegroundStopped());
        // The replaced notification's PendingIntent still fires, since the action string is
        // unchanged.
        notification.actions[0].actionIntent.send();
        idle(0);
        assertTrue(service.isPlaying());
        // Close must stop playback and leave the foreground.
        notification.actions[1].actionIntent.send();
        idle(0);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndPlaysTheNextTrackThenEndsTheList() {
        // With 1-second tracks and repeat off, a.mp3 ends at 1000 ms and b.mp3 opens. b.mp3 then
        // ends at 2000 ms, which finishes the list.
        start(0, 1000, 0);
        idle(1000);
        assertEquals("b.mp3", title());
        assertTrue(service.isPlaying());
        // The completion wake lock is acquired once and already released by the time b.mp3 plays.
        assertFalse(service.wakeLock.isHeld());
        assertEquals(1, shadowOf(service.wakeLock).getTimesHeld());
        // While the next track prepares, it is not reported as prepared.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getBooleanExtra("preparing", false)) {
                assertFalse(intent.getBooleanExtra("prepared", true));
            }
        }
        // The second completion lands on the last track without force, so list playback ends and
        // the foreground notification goes.
        idle(1000);
        assertFalse(service.isPlaying());
        assertFalse(service.isPlayingList);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatModeOneReplaysTheTrack() {
        // Repeat mode 1: a.mp3 completes at 1000 ms and is opened again, so at 1100 ms it is 100
        // ms into a.mp3, not b.mp3.
        start(1, 1000, 0);
        idle(1100);
        assertEquals("a.mp3", title());
        assertTrue(service.isPlaying());
        assertEquals(100, service.multiPlayer.getCurrentPosition());
    }

    @Test
    public void errorSkipsToTheNextTrackOnlyWhileTheListPlays() {
        start(0, 1000, 0);
        // An error at time 0 schedules the skip for 1000 ms, so at 999 ms nothing plays and at
        // 1000 ms b.mp3 does.
        shadowOf(service.multiPlayer.player).invokeErrorListener(1, 0);
        idle(999);
        assertFalse(service.isPlaying());
        idle(1);
        assertEquals("b.mp3", title());
        assertTrue(service.isPlaying());
        // By 2000 ms b.mp3 has completed, ending the list, so the next error's delayed skip must
        // not reopen anything.
        idle(1000);
        shadowOf(service.multiPlayer.player).invokeErrorListener(1, 0);
        idle(2000);
        assertFalse(service.multiPlayer.isPreparing());
        assertFalse(service.isPlaying());
    }

    @Test
    public void openFailureSkipsToTheNextTrack() {
        // Every open of a.mp3 throws, so after one second the service must have moved on to b.mp3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException());
        start(0, 100000, 0);
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals("b.mp3", title());
        // A stored password that is not Base64 fails the open of a.mp3 too.
        service.preferences.edit().putString("password", "x").commit();
        // next from b.mp3 wraps to a.mp3, whose open fails. The empty password is restored before
        // the second passes, so the following open succeeds and playback resumes.
        send(COMMAND, "next");
        service.preferences.edit().putString("password", "").commit();
        idle(1000);
        assertTrue(service.isPlaying());
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        start(0, 100000, 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertFalse(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(service.isPlaying());
        // 0.01 right after gain shows the fade starts from near silence.
        assertEquals(0.01f, volume(), 0.001f);
        idle(1000);
        assertEquals(1.0f, volume(), 0.001f);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle(1000);
        assertEquals(0.2f, volume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(1000);
        assertEquals(1.0f, volume(), 0.001f);

        // After a permanent loss, a later gain must not resume playback on its own.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void idleServiceStopsItselfOnlyWhenPausedAndUnbound() {
        // 1000-second tracks keep the list playing throughout. Sixty idle seconds while playing,
        // or while paused but bound, must not stop the service.
        start(0, 1000000, 0);
        idle(60000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.bind();
        send(COMMAND, "pause");
        idle(60000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Once the service is unbound and paused, the next 60 seconds must end with stopSelf.
        controller.unbind();
        idle(60000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // 1 is the start id that start() passed to startCommand.
        assertEquals(1, shadowOf(service).getStopSelfId());
    }
}
