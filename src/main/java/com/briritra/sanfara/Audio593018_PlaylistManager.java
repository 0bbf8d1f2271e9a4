/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService.
 * Progress is published two ways: setStatus writes a PlaylistStatus to SharedPreferences, which
 * the static readers query, and local broadcasts report each result. The static currentPlaylist is
 * shared state. LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and
 * SAVE depend on an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the
 * main thread by flagging the active loader or expander, while other actions run in queue order in
 * onHandleIntent.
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

public class Audio593018_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.briritra.sanfara.Audio593018.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.briritra.sanfara.Audio593018.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.briritra.sanfara.Audio593018.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.briritra.sanfara.Audio593018.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.briritra.sanfara.Audio593018.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED = "com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.briritra.sanfara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.briritra.sanfara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.briritra.sanfara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared with the static accessors and is kept when a service instance is
     * destroyed and a new one is created in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so it is available before any intent reaches onHandleIntent; every
     * result goes out as an app-local broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio593018_PlaylistManager() {
        super("Audio593018_PlaylistManager");
    }

    /*** static methods and intent creation  ***/

    /**
     * Creates an Intent to load a playlist in the background
     *
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio593018_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist, which applies only when
        // maxAgeMillisecs > 0. Without this extra, onHandleIntent would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the specified filename.
     * If maxAgeMillisecs is positive and the file is older than that, then null is returned.
     * Null is also returned if loading fails or is cancelled.
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // The local status shadows the field and is set only by the catch blocks, so setStatus
        // runs at most once per path.
        PlaylistStatus status = null;
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL or onDestroy on the main thread
        // can flag it while the header or body is being read.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before the header is read, so the time spent reading does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read returns null without changing the status; onHandleIntent then
                // detects loader.isCancelled() and stores CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Example: with a timestamp 90,000 ms old and a maxAgeMillisecs of 60,000, the
                // file is STALE. A timestamp in the future gives a negative age and is also
                // treated as STALE.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here; onHandleIntent stores it in
                // currentPlaylist afterwards.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException fe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Only set here when an exception was caught; the other paths have already returned.
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Gets the current PlaylistStatus from SharedPreferences
     *
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        // Returned when the key has never been written, for example before this service has
        // handled any intent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(KEY_STATUS)) {
            // The stored string is an enum name written by setStatus and is turned back into a
            // constant with valueOf.
            status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the action prefix used as for private actions
     *
     */
    public static String getActionPrefix() {

        // This prefix matches the ACTION_ and broadcast constants. The EXTRA_ keys use a different
        // prefix without the Audio593018 segment.
        return "com.briritra.sanfara.Audio593018.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /*** private instance methods ***/

    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename fails here, before the loader field is replaced.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the loader field like a read. onDestroy skips cancelling it while the status is
        // SAVING, so a write in progress is allowed to finish.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction(PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saved);
            return;

        } catch (IOException ie) {
            ie.printStackTrace();
        }

        // Reached only when save threw an IOException; success returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status as well as writing it to shared preferences
     *
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated before the preferences, so broadcastError, which reads the field,
        // reports this value even when preferences or their editor are unavailable.
        this.status = status;

        SharedPreferences sharedPref =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPref == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) {
            return;
        }

        editor.putString(KEY_STATUS, status.name());
        // commit writes synchronously, so a receiver that calls readStatus after the next broadcast
        // sees this value.
        editor.commit();
    }

    /**
     * Sends out a broadcast about an error that occurred within this service.
     * filename and/or playlistId can be null.
     * status is determined when the method is called.
     *
     */
    private void broadcastError(String filename, String playlistId) {

        Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field rather than taking a parameter, so callers must call setStatus
        // before this; each caller in this class does.
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Gets the current Playlist being used by this service
     *
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to determine whether the current PlaylistStatus is EXPANDING
     *
     */
    static boolean isExpanding(ContextWrapper cw) {

        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to determine whether the current PlaylistStatus is LOADING or EXPANDING
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        // EXPANDING counts as both loading and saving, so isLoadingOrExpanding and isSavingOrExpanding are both true
        // during an expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to determine whether the current PlaylistStatus is SAVING or EXPANDING
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Active reads are cancelled on shutdown, but not while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // LOAD sets LOADING first, so a receiver polling readStatus sees loading before any
        // validation or I/O.
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms (24 hours) applies only when the extra is missing;
            // createLoadIntent always passes 0.
            long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked before the null test, so a cancelled load reports
            // CANCELLED_LOADING through ERROR and not PLAYLIST_NOT_LOADED.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))  {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent notLoaded = new Intent();
                notLoaded.setAction(PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist last stored: STALE, NOT_FOUND or ERROR_LOADING.
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoaded);
                return;
            }

            if (playlist != null) {
                Intent loaded = new Intent();
                loaded.setAction(PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so a receiver that calls
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(loaded);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();

            // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; without one,
            // it reports ERROR_EXPANDING with neither filename nor id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // These four ids name string-array resources that are read together and passed to
            // addTracks as parallel arrays.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename of "" gives false whatever the flag says. A null filename with
            // the flag true gives true, and savePlaylist then reports ERROR_SAVING.
            boolean save = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // A CANCEL processed earlier stops expansion before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a CANCEL arriving during addTracks or build can call
                    // expander.cancel().
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] filesArray =
                                resources.getStringArray(filesResId);
                        String[] titlesArray =
                                resources.getStringArray(titlesResId);
                        String[] descriptionsArray =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray =
                                resources.getStringArray(trackTypesResId);

                        // Settings are carried over from the source playlist, so only the track
                        // list is rebuilt.
                        expander.assetPath = playlist.assetFolder;
                        expander.activityClassName = playlist.activityClassName;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;

                        expandedPlaylist =
                                expander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // Cancellation during the build takes priority over any result that build returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified first, then currentPlaylist is replaced and
                // PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent expanded = new Intent();
                    expanded.setAction(PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(expanded);
                }

                // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED and the status moves EXPANDED, SAVING, SAVED.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
            return;
        }

        // The cancel work is done in onStartCommand; when the queued CANCEL intent reaches the
        // worker, it has nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker thread is still busy with an earlier intent.
        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still running or pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super so the IntentService queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
