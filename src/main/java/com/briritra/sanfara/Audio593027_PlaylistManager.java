/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by intent action. Each step records a PlaylistStatus both in
 * the volatile status field and in a private shared-preferences file, so the static helpers such
 * as isLoadingOrExpanding can check progress from any context. Results and failures go out as
 * local broadcasts, and the error form carries the status name. The loaded or expanded playlist
 * lives in a static field that getCurrentPlaylist and setCurrentPlaylist share with callers, and
 * expand and save work from that field, so a load or set has to come first. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the cancelled field and the in-flight
 * file task or builder for the worker to notice.
 */
package com.briritra.sanfara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background, keeps the current status in shared
 * preferences and broadcasts the results.
 */
public class Audio593027_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_PREFIX = "com.briritra.sanfara.Audio593027.PlaylistManager.";
    /**
     * onHandleIntent and onStartCommand match these full strings with equals, so a sender must use
     * the constant, not just the prefix returned by getActionPrefix.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without cancellation but produced no playlist, for example a stale
     * or missing file, and it carries the status and filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    /**
     * Every failure path sends this through broadcastError, with the status that was set just
     * before.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";
    // Extras
    public static final String EXPAND_EXTRA_PREFIX = "com.briritra.sanfara.PlaylistManager.extra.";
    /**
     * All actions use these extra keys, not only expand.
     */
    public static final String EXTRA_FILENAME = EXPAND_EXTRA_PREFIX + "FILENAME";
    /**
     * A long in milliseconds; loadPlaylist skips the age check when the value is zero or negative.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXPAND_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXPAND_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXPAND_EXTRA_PREFIX + "STATUS";
    /**
     * These four are read with getIntExtra defaulting to 0 and passed straight to
     * Resources.getStringArray, which throws Resources.NotFoundException for an id with no array.
     */
    public static final String EXTRA_FILES_RES_ID = EXPAND_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXPAND_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXPAND_EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXPAND_EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    /**
     * enableSave honours this flag only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXPAND_EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    /**
     * This file holds the single key "STATUS" with a PlaylistStatus constant name, written by
     * setStatus and read by readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE =
            "com.briritra.sanfara.Audio593027.PlaylistManager";
    /**
     * Static, so the playlist outlives this service instance, and every instance and caller shares
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the most recent read or save task, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the builder during expansion so a cancel from the main thread can reach it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio593027_PlaylistManager() {
        super("Audio593027_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class as its component, so it reaches this service directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio593027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // If not present assumes max age of one day. Zero means any age is okay.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file if it is not older than maxAge. Can block.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null on staleness, a missing file, a read error or cancellation, and sets a
        // matching status for each case except cancellation.
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            PlaylistStatus failedStatus = null;
            try {
                // The time is taken before the header read, and the age is measured from that
                // moment.
                long now = System.currentTimeMillis();
                fileTask.readHeader(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // We had a file, now for the date...
                    long age = now - fileTask.timestamp;
                    // With maxAge 86400000 and a timestamp two days old, age is 172800000, which
                    // exceeds maxAge, so the result is STALE; a timestamp in the future gives a
                    // negative age and is also stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Playlist file is too old.
                        failedStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = fileTask.readPlaylist(this);
                        // FRESH is stored and AudioService is told before onHandleIntent replaces
                        // currentPlaylist and broadcasts.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileTask.hasFailed()) {
                    failedStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass.
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // If open() reports cancelled without throwing, failedStatus stays null and the
            // persisted status remains LOADING until onHandleIntent reports the cancellation.
            if (failedStatus != null) {
                setStatus(failedStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences
                (PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Allow outsiders to know where abouts to plug in when calling us.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers provide the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails before any file work, and the error is
     * broadcast with whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // This broadcast follows the SAVED status, and the early return means the code
                    // after the try runs only when save threw an IOException.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only need to send file name here, not playlist ID.
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // Nothing gets this far unless something went wrong (otherwise it would already
                // have returned normally).
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, not in the background like apply, so a receiver that calls
     * readStatus after the following broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Centralised routine for sending broadcasts with details of errors and their cause.
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so callers set the failure status before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Only set for expand errors.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, not the field, so they work from
     * any ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager has to exist before any intent is handled, and every result path
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file task is left alone; otherwise a read or write still
        // running is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null) &&
                (fileTask.isReading() || fileTask.isWriting())) {
            // Cancel unfinished file work unless a save is in progress.
            fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // The builder is cancelled only if it is still running or pending.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, after onStartCommand has already
        // seen the same intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals counts as a cancel: the cancelled flag, a cancelled
                    // file task, or a cancelled builder from an expansion.
                    if (!cancelled && ((fileTask == null) || !fileTask.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending, so a receiver
                                // calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status was already set while loading.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancelled load replaces the status set during loading with
                        // CANCELLED_LOADING and is sent as an error, not as NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist loaded or set earlier; with none, the error broadcast
                // names no playlist.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    // The id is kept so later cancel and error broadcasts can name the playlist
                    // being expanded.
                    String receivedPlaylistId = original.id;
                    int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename, "".equals(null) is false, so the flag alone decides,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean enableSave = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before the arrays are read, so a
                            // cancel arriving during the build can reach it.
                            expander = new Playlist.PlaylistBuilder(
                                    original.id, original.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);
                                // The local copy keeps the build on this builder even if the field
                                // changes, and the copied settings let the expanded playlist keep
                                // the original shuffle, repeat and current index.
                                Playlist.PlaylistBuilder currentExpander = expander;
                                currentExpander.activityClassName = original.activityClassName;
                                currentExpander.shuffleMode = original.shuffleMode;
                                currentExpander.repeatMode = original.repeatMode;
                                currentExpander.currentIndex = original.currentIndex;
                                playlist = currentExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled builder is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, receivedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        // Now use the expanded playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (enableSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, receivedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, which may be
                // the result of a later load or expand.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    // Stop any file work in progress.
                    fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id asks for the whole service to stop, and onDestroy then
                // cancels any builder still running or pending.
                stopSelf();
            }
        }
        // super still queues the intent, but the cancel action does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
