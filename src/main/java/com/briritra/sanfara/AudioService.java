/*
 * Owns a single MediaPlayer that is rebuilt for every track: startTrack releases the old one, sets
 * the data source and prepares asynchronously, and onPrepared starts it, while the completion and
 * error callbacks advance, retry or stop. The current Playlist holds the index, the modes and a
 * copy of the playback state, and setState keeps that copy, the broadcasts and the foreground
 * notification in step. A play request for a playlist not yet held waits for the manager's
 * PLAYLIST_LOADED broadcast and takes the list from the static loadedPlaylist.
 */
package com.briritra.sanfara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer, in the foreground while a track is on. Screens bind
 * to it, hand it their playlist and send it play, pause, stop, previous and next intents; it tells
 * them of its state, position, now-playing text, track changes and errors by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Spelled as the screens read it from the STATE extra. */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PLAY = "com.briritra.sanfara.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.briritra.sanfara.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.briritra.sanfara.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.briritra.sanfara.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.briritra.sanfara.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.briritra.sanfara.extra.TRACK_INDEX";
    /**
     * These three are read together: an id that differs from the held playlist needs the prefix,
     * which builds the filter action, and the load intent, which is sent.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.briritra.sanfara.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.briritra.sanfara.extra.STATE";
    /**
     * setState always sends PLAYER_TYPE as 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.briritra.sanfara.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.briritra.sanfara.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.briritra.sanfara.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.briritra.sanfara.extra.ERROR_MESSAGE";
    /** The playlist managers' own key for the id in their broadcasts. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.briritra.sanfara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_STATE_CHANGED = "com.briritra.sanfara.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.briritra.sanfara.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.briritra.sanfara.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.briritra.sanfara.broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** How often a failing track is prepared again before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /**
     * The playlist a manager last read from its file. Set on the manager's worker thread; a play
     * request waiting for that playlist takes it when the manager's PLAYLIST_LOADED arrives.
     */
    private static volatile Playlist loadedPlaylist;

    /** Retries of the current track after an error; the screens reset it when they hand a list over. */
    public int retryCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Guards every MediaPlayer query: the player exists but cannot report duration or position
     * between prepareAsync and onPrepared.
     */
    private boolean prepared;
    private boolean streaming;
    /** When set, a track prepared again after an error goes on from resumePosition. */
    private boolean autoResume;
    /**
     * Milliseconds reached when the error happened; used only while autoResume is true.
     */
    private int resumePosition;
    /**
     * The id a play request waits for, null when nothing waits; pendingTrackIndex goes with it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * At most one waiting receiver; a new wait unregisters the old one, so only the newest request
     * plays.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    /** Called by a playlist manager, on its worker thread, when it read a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it expanded; it takes
     * the place of a list of it read from the file before, which is out of date then.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        // Reads the volatile once, so the check and the replacement use the same list; an
        // expansion of a different playlist is ignored.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(expanded)) {
            loadedPlaylist = expanded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here because every broadcast and receiver registration goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but still returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the playlist's current index is used, or 0 when there is no
            // playlist yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 : playlist.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Waiting is needed only when an id is given and differs from the held playlist; no
            // id, or the same id, plays the held list at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playWhenLoaded(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous always restarts a track, even when the index did not change, while next
                // does nothing when moveToNext returns false.
                playlist.moveToPrevious();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A play request still waiting for its playlist is abandoned here.
        if (playlistLoadedReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadedReceiver);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track being played, or played last. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track is read from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return currentItem == null ? "" : currentItem.title;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getDuration() {
        // prepared also implies player is non-null, since releasePlayer clears both together.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Ignored before preparation; the new position is broadcast later from onSeekComplete.
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode is dropped.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Starts the track, or resumes it when it is the paused current one. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index falls back to the first track instead of failing.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Same index and same track while not stopped: a paused track resumes from its position, a
        // playing or preparing one is left alone. Example: index 3 while track 3 is Preparing
        // returns without restarting.
        if (state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Plays the track once the playlist of that id is loaded: fires the screen's load request
     * and waits for its manager's PLAYLIST_LOADED.
     */
    private void playWhenLoaded(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // The id and index are kept in fields because the receiver fires later, on the main
        // thread.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (playlistLoadedReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the static list once; both the broadcast's id and the list's id must equal
                // the awaited id, so a PLAYLIST_LOADED for another list, or a stale
                // loadedPlaylist, is ignored and the receiver keeps waiting.
                Playlist loaded = loadedPlaylist;
                if (pendingPlaylistId != null && pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                        && loaded != null && pendingPlaylistId.equals(loaded.id)) {
                    broadcaster.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    pendingPlaylistId = null;
                    setPlaylist(loaded);
                    retryCount = 0;
                    play(pendingTrackIndex);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so a reply that arrives at once is not
        // missed.
        broadcaster.registerReceiver(playlistLoadedReceiver, filter);
        try {
            // If the request is canceled the receiver stays registered and only an error is
            // broadcast.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(e.toString());
        }
    }

    /** Prepares the playlist's track at the index; it starts when prepared. */
    private void startTrack(int index) {
        // Every track gets a new MediaPlayer; the old one is released first, which also clears
        // prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // With no current item, playback and the service stop instead of preparing anything.
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's assetFolder when it has one: folder
                // demo and uri a.mp3 open demo/a.mp3.
                String name = playlist.assetFolder == null ? currentItem.uri : playlist.assetFolder + "/" + currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has taken the file descriptor.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            stop();
            broadcastError(getString(R.string.error_playing_track, currentItem.title));
            return;
        }
        // streaming follows the uri scheme: http or https counts as network.
        streaming = currentItem.hasShareableUrl();
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // Preparing is announced before prepareAsync, so screens see it before onPrepared can
        // fire.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a pause in any other state is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; it stays alive while screens are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // autoResume is used up once, so a later ordinary prepare starts from 0.
        if (autoResume) {
            autoResume = false;
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A natural end resets retryCount, so each track gets its own MAX_RETRIES.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            retryCount = 0;
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Prepares the track again, going on where it broke off, until the retries are used up. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            // The position is readable only when the track had been prepared; a failure during
            // preparation retries from 0. Example: an error at 42000 ms sets retryCount to 1 and
            // resumes at 42000; a second error retries again, and a third stops and reports.
            resumePosition = prepared ? mp.getCurrentPosition() : 0;
            autoResume = resumePosition > 0;
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
            broadcastError(getString(R.string.error_playing_track, currentItem.title));
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        // Stopped drops the foreground notification; every other state posts or refreshes it, so
        // its icon and text follow pause and resume.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastError(String message) {
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows the track and reopens the screen that owns the playlist. */
    private Notification buildNotification() {
        // Channels exist only from Android 8; creating a channel that already exists changes
        // nothing, so this runs on each state change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The icon shows pause while paused and play otherwise, and only a paused notification can
        // be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the screen when it is already on top; the fromNotification extra
            // tells it how it was opened.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT with request code 0 keeps one shared PendingIntent whose extras
            // are replaced each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
