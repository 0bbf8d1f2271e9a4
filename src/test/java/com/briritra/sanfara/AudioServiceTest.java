/*
 * Plays the Audio593011 playlist through AudioService under Robolectric's media player shadow. It
 * checks playback state, the local broadcasts and the foreground notification. setUp registers a
 * one-second media entry for every asset and URL the list names, builds the playlist from
 * resources, and creates and binds the service. Tests then send start commands with play, pause,
 * stop, next and previous actions, and move playback forward by advancing the main looper's clock.
 * Broadcasts are kept in arrival order, so assertions on them check both values and sequence.
 */
package com.briritra.sanfara;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Audio593011/playlist_1032548_845013_593011";
    private static final String SCREEN = "com.briritra.sanfara.Audio593011";
    private static final int TRACK_MILLIS = 1000;

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.briritra.sanfara.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // The host's part: media for every track the list names. Asset tracks are keyed by their
        // place in the package, as each openFd gives another descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String track : new String[] {"track1.wav", "track2.wav"}) {
            AssetFileDescriptor asset = context.getAssets().openFd(FOLDER + "/" + track);
            // MediaInfo takes the duration and the preparation delay, so each asset lasts 1000 ms
            // and finishes preparing on the next looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            asset.close();
        }
        // Every entry of the array is also registered as a plain URI, which covers the remote
        // tracks.
        for (String url : context.getResources().getStringArray(R.array.Audio593011_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }

        // The playlist mirrors the screen's own: tracks under FOLDER, and SCREEN as the class the
        // notification reopens.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.assetPath = FOLDER;
        builder.activityClassName = SCREEN;
        playlist = builder.fromResources(context, R.array.Audio593011_track_files, R.array.Audio593011_track_titles,
                R.array.Audio593011_track_descriptions, R.array.Audio593011_track_types).build();

        // PLAYER_TYPE 0 is the value later echoed in every STATE_CHANGED broadcast.
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.briritra.sanfara.audio.action.START").putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0));
        service = controller.create().bind().get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper lets preparation finish and the broadcasts reach the receiver
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        // Resets the retry counter and turns auto resume off, so no earlier state carries into
        // this play request.
        service.retryCount = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), index);
    }

    private void playToEnd() {
        // Advancing the shadow clock 10 ms past the track length lets the player reach the end and
        // the service react to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
    }

    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.briritra.sanfara.broadcast." + broadcast)) {
                // A null extra name yields an empty string for each matching broadcast, which is
                // useful only for counting.
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get("com.briritra.sanfara.extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsAnAssetTrackInTheForeground() {
        play(0);

        assertTrue(service.isPlaying());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals("Low tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // One TRACK_CHANGED and the two states Preparing then Playing show that the track was
        // prepared once.
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertEquals("[Low tone]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("[0, 0]", sent("STATE_CHANGED", "PLAYER_TYPE").toString());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must reopen the screen class given to the builder and
        // mark itself as coming from the notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playsAUrlPausesSeeksResumesAndStops() {
        // Index 2 is the URL track, titled Remote tone.
        play(2);
        assertTrue(service.isStreaming());
        assertEquals("Remote tone", service.getNowPlayingText());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // A seek made while paused is announced with the requested position.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[400]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());

        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        // Play with the same index resumes from the seek point instead of restarting; 50 ms of
        // slack covers clock steps.
        assertEquals(400, service.getCurrentPosition(), 50);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop the player is no longer prepared and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", sent("STATE_CHANGED", "STATE").toString());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesToThePreviousAndNextTracks() {
        play(1);
        // From track 1, next goes to 2, and two previous steps go to 1 and then 0; each step plays
        // and announces its title, as the text list shows.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Remote tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("[High tone, Remote tone, High tone, Low tone]",
                sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void advancesAtATracksEndByTheRepeatMode() {
        play(0);
        // Before any repeat mode is set, a finished track advances to the next one.
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 4 is the last track, so ALL_TRACKS wraps to 0, while OFF below stops and stays at
        // 4.
        send(service.getPlayAction(), 4);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 4);
        playToEnd();
        assertTrue(service.isStopped());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void playsATrackOfAnotherPlaylistOnceItsManagerLoadedIt() throws IOException, InterruptedException {
        // The playlist is saved to the file its manager will load. The PLAY intent names it only
        // by id, plus a PendingIntent that starts the manager's load.
        new Playlist.PlaylistFile(playlist).save(context, "Audio593011_playlist.json");
        Intent intent = new Intent("com.briritra.sanfara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", 1);
        intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX", Audio593011_PlaylistManager.getActionPrefix());
        intent.putExtra("com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio593011_PlaylistManager.createLoadIntent(context, "Audio593011_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // Until the manager has loaded the list, the service holds no playlist and plays nothing.
        assertNull(service.getPlaylist());

        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Audio593011_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // The test acts as host and runs the manager on the load intent that the service started.
        Robolectric.buildService(Audio593011_PlaylistManager.class, load).create().startCommand(0, 1);
        // The load's result arrives asynchronously, so the loop polls for up to five seconds and
        // idles the main looper on each pass.
        long deadline = System.currentTimeMillis() + 5000;
        while (!service.isPlaying() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("High tone", service.getCurrentItem().title);
    }

    @Test
    public void retriesAFailingTrackFromWhereItBrokeOffThenReportsTheError() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        // Errors are scheduled at 200, 400 and 600 ms of playback; 1 and 0 are the what and extra
        // values handed to the error listener.
        failing.scheduleErrorAtOffset(200, 1, 0);
        failing.scheduleErrorAtOffset(400, 1, 0);
        failing.scheduleErrorAtOffset(600, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/audio/track3.wav"), failing);
        play(2);
        // After 500 ms two errors have occurred, and each retry resumed where playback broke off,
        // so the position is near 500 ms and still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(2, service.retryCount);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getCurrentPosition(), 50);
        // In the next 200 ms the third error at 600 ms comes, and the service stops and sends an
        // ERROR naming the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(service.isStopped());
        assertEquals("[Unable to play Remote tone]", sent("ERROR", "ERROR_MESSAGE").toString());
    }
}
