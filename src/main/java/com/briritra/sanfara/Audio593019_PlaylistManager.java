/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from four resource string arrays, and SAVE writes the
 * current playlist to a file, while CANCEL is caught in onStartCommand on the main thread. Each
 * step records its PlaylistStatus both in a field and in private shared preferences, so static
 * helpers such as isLoadingOrExpanding can check progress from other components. Results go out as
 * local broadcasts whose actions start with getActionPrefix(). A loaded or expanded playlist
 * replaces the static current playlist, which later EXPAND and SAVE intents then work on.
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
 * Loads, expands and saves the current playlist in the background and reports the results as
 * local broadcasts. The last status is also kept in the shared preferences.
 */
public class Audio593019_PlaylistManager extends IntentService {

    /** The playlist this service manages */
    private static Playlist currentPlaylist = null;

    /** Reads and writes the playlist file */
    private volatile Playlist.PlaylistFile playlistFile;

    /** Expands the current playlist from resource arrays */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so it must be set before they run. onDestroy reads it on the main thread, which is
     * why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so volatile makes the write visible there. Nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;
    
    /**
     * Null until onCreate runs; every result broadcast goes through it and stays inside the app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio593019_PlaylistManager() {
        super("Audio593019_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0L, which makes loadPlaylist skip the age check. The
     * 24-hour default in onHandleIntent applies only when the extra is absent, so a file written
     * two days ago still loads through this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio593019_PlaylistManager.class);
        intent.setAction("com.briritra.sanfara.Audio593019" + ".PlaylistManager.action.LOAD");
        intent.putExtra("com.briritra.sanfara" + ".PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.briritra.sanfara" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing or unreadable file with the status set to match. A
     * cancelled header read also returns null but leaves the status unchanged, which is LOADING
     * when called from onHandleIntent; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while it reads, and onHandleIntent can check isCancelled afterwards.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the header read, so a slow read does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age
                    // exceeds the limit and STALE is returned. A negative age, from a timestamp in
                    // the future, is stale too. A maxAgeMillis of zero or less turns the check
                    // off.
                    long playlistAge = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0) {
                        if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE); // if playlist too old
                            return null;
                        }
                    }
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * Read the last stored status from preferences. This is static so that other components can
     * check the status without a reference to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Name and mode must match setStatus, or readers only ever see UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("com.briritra.sanfara.Audio593019.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf needs an exact constant name, which setStatus writes with name(); the
                // default argument goes unused because contains was checked first.
                status = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Return prefix of the PlaylistManager for actions and broadcasts
     */
    public static String getActionPrefix() {
        // Joined from pieces, this equals the start of the action strings compared in
        // onHandleIntent and onStartCommand, so actions ("action.LOAD") and broadcasts
        // ("broadcast.ERROR") share one namespace.
        return "com." + "briritra" + "." + "sanfara" + "." + "Audio593019" + ".PlaylistManager.";
    }

    /**
     * Sets the playlist this service works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist set here is the one a later EXPAND or SAVE intent reads on the worker
        // thread.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file and broadcast the result.
     *
     * @param playlist The playlist to save
     * @param filename A string containing the playlist filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Only the success path returns early. A null playlist, a null or empty filename, or an
        // IOException from save all fall through to ERROR_SAVING and an ERROR broadcast.
        try {
            if (playlist != null) {
                if (filename != null && !"".equals(filename)) {
                    // While SAVING is set, onDestroy leaves the file alone instead of marking it
                    // cancelled.
                    setStatus(PlaylistStatus.SAVING);
                    playlistFile = new Playlist.PlaylistFile(playlist);
                    if (playlistFile == null) {
                        return;
                    }
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Extra keys leave out the Audio593019 part that action names carry; receivers
                    // must use this form.
                    intent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Store the new playlist status in memory and in the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, which usually follows, sends the new value.
        // commit writes synchronously, so the static readers see the change once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.briritra.sanfara.Audio593019.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always sent, while the filename and playlist id extras are added only
     * when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to check if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference, not the field, so it needs no service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check if the current playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check if the current playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken here because the service Context is not ready in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked CANCELLED, so the worker's later isCancelled check turns it
        // into CANCELLED_LOADING; a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isReading() || playlistFile.isWriting()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // Cancels a running or pending expansion, which onHandleIntent then reports as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com." + "briritra" + "." + "sanfara" + "." + "Audio593019" + ".PlaylistManager.action.LOAD").equals(action)) {
                Playlist playlist;
                // LOADING is stored before the filename check, so static readers see the load as
                // in progress from the start.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME");
                // The 24-hour default, 86,400,000 ms, applies only when the intent has no MAX_AGE
                // extra.
                long maxAge = intent.getLongExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals (the service flag, the file state or the
                    // expander state) turns the result into CANCELLED_LOADING, even when the file
                    // was read in full.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only when the load succeeded and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME", filename);
                                playlistLoadedIntent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                            return;
                        }
                        // STATUS here is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent playlistFailedIntent = new Intent();
                        playlistFailedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistFailedIntent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.STATUS", status.name());
                        playlistFailedIntent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistFailedIntent);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without opening any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (("com." + "briritra" + "." + "sanfara" + "." + "Audio593019" + ".PlaylistManager.action.EXPAND").equals(action)) {
                // EXPANDING is stored even when there is no current playlist; in that case
                // ERROR_EXPANDING replaces it at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids must name string-array resources. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME");

                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
                    // not empty. A null filename passes this test and then ends in ERROR_SAVING
                    // inside savePlaylist.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks and build run. The builder copies id, title, activity
                            // class, shuffle mode, repeat mode and current index from the current
                            // playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.activityClassName = playlist.activityClassName;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.currentIndex = playlist.currentIndex;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                                             .build();
                            }
                        }
                    }
                    // The cancel flag is checked before newPlaylist, so a cancel that arrives
                    // during build discards a playlist that was built in full.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the static field changes
                        // and PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfter) {
                            // Runs on the same worker thread after the broadcast, moving the
                            // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (("com." + "briritra" + "." + "sanfara" + "." + "Audio593019" + ".PlaylistManager.action.SAVE").equals(action)) {
                // Saves whatever the static playlist holds at this moment; when it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com." + "briritra" + "." + "sanfara" + ".PlaylistManager.extra.FILENAME"));
                return;
            } else if (("com." + "briritra" + "." + "sanfara" + "." + "Audio593019" + ".PlaylistManager.action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only reach
            // it after the current work ends. It sets the flag and cancels the file and builder
            // that the running load or expansion checks.
            if (("com." + "briritra" + "." + "sanfara" + "." + "Audio593019" + ".PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                // stop the playlist file from loading
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                // stop the playlist builder from expanding
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
