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
 * Runs queued LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * status change is also written to shared preferences, so other components can poll it through
 * readStatus, isLoadingOrExpanding or isSavingOrExpanding. Results go out as local broadcasts.
 */
public class Audio593022_PlaylistManager extends IntentService {
    	
	/**
	 * This action is private, so callers build a load intent through createLoadIntent.
	 */
	private static final String ACTION_LOAD = 
		"com.briritra.sanfara.Audio593022.PlaylistManager.action.LOAD"; 
	public static final String ACTION_SAVE = 
		"com.briritra.sanfara.Audio593022.PlaylistManager.action.SAVE"; 
	public static final String ACTION_EXPAND = 
		"com.briritra.sanfara.Audio593022.PlaylistManager.action.EXPAND"; 
	public static final String ACTION_CANCEL = 
		"com.briritra.sanfara.Audio593022.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_BROADCAST_PREFIX = 
		"com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.";

    /** The action to broadcast when the playlist file has been loaded. */ 
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED"; 

    /** The action to broadcast when the playlist file has not been loaded. */ 
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 

    /** The action to broadcast when the playlist file has been expanded. */ 
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 

    /** The action to broadcast when the playlist file has been saved. */ 
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED"; 

    /** The action to broadcast when an action fails or is cancelled. */ 
	public static final String ACTION_BROADCAST_ERROR = 
		ACTION_BROADCAST_PREFIX + "ERROR"; 

	/** An extra containing the status of this manager. */
	public static final String EXTRA_STATUS =
		"com.briritra.sanfara.PlaylistManager.extra.STATUS";
	/**
	 * This prefix lacks the Audio593022 segment that the action prefix has, and receivers must
	 * match these strings exactly.
	 */
	static private final String EXTRA_PREFIX =
		"com.briritra.sanfara.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** An extra containing a filename.
     * Used by LOAD, SAVE and by EXPAND when saving afterwards. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** An extra containing the resource id of a playlist file array.
     * Needed by EXPAND. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** An extra containing the resource id of a titles array.
     * Needed by EXPAND. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
    /** An extra containing the resource id of a descriptions array.
     * Needed by EXPAND. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** An extra containing the resource id of a trackTypes array.
     * Needed by EXPAND. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** An extra containing whether to save the playlist after expanding it.
     * Used by EXPAND. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** An extra containing the maximum time since a playlist
	 * file's save time in which the file will qualify to be loaded.
	 * Read by LOAD; zero or less means no limit. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Static, so the playlist outlives one service instance. EXPAND and SAVE read it, so a LOAD or
	 * setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are written by onStartCommand on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	final private static String PREF_FILE = 
		"com.briritra.sanfara.Audio593022.PlaylistManager";
	final private static String PREF_STATUS = "STATUS";

	public Audio593022_PlaylistManager() {
		// Used to name the worker thread.
		super("Audio593022_PlaylistManager");
	}
	
	/** Factory method to make the intent to load a playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio593022_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No age limit on the saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the file is missing, failed, cancelled or too old, and status tells which.
	 * Only a fresh read notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) return playlist;
		try {
			// Taken before open, so time spent opening counts toward the age.
			long now = System.currentTimeMillis();
			playlistFile.readHeader(this, filename);
			if (playlistFile.isCancelled()) return playlist;
			if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = now - playlistFile.timestamp;
			// With a limit set, a negative age (save time ahead of the clock) is also stale. For
			// example, with a limit of 86400000 and a save 90000000 ms ago, the result is STALE
			// and null.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/** Reads the stored status of the playlist manager. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Get the action prefix for the playlist manager. */
	public static String getActionPrefix() {
		// This is PREF_FILE plus a dot, not ACTION_BROADCAST_PREFIX.
		return PREF_FILE + ".";
	}
	
	/** Set the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Save the playlist to a file. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename goes straight to ERROR_SAVING without ever reporting SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, so broadcastError reports it even when preferences are unavailable.
	 * commit() writes synchronously, so a following readStatus sees the value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(PREF_STATUS, status.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/** Get the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Check if the playlist manager is expanding a playlist. */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return PlaylistStatus.EXPANDING == status;
	}

	/** Check if the playlist manager is loading or expanding a playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	/** Check if the playlist manager is saving or expanding a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. Reads, writes and expansions are cancelled otherwise.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued action at a time on the worker thread.
	 * CANCEL is acted on in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted IntentService can deliver a null intent.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 86400000 ms, which is 24 hours.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = null;
			
			// load the file even if cancelled
			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked only after loading, and a cancelled load broadcasts ERROR
			// with CANCELLED_LOADING instead of LOADED.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
				(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			// The static field is read once, so a concurrent setCurrentPlaylist cannot swap the
			// source mid-expansion.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = sourcePlaylist.id;
			}
			
			// A missing id defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException, so all four extras are required.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes here and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
				! "".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistBuilder = new Playlist.PlaylistBuilder(
							sourcePlaylist.id, 
							sourcePlaylist.title);
					if (playlistBuilder != null) {
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = playlistBuilder;
						// Copies the owning screen and the playback state from the source, so the
						// index and the modes carry over.
						builder.currentIndex = sourcePlaylist.currentIndex;
						builder.activityClassName = sourcePlaylist.activityClassName;
						builder.shuffleMode = sourcePlaylist.shuffleMode;
						builder.repeatMode = sourcePlaylist.repeatMode;
						playlist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast, so listeners see EXPANDED before SAVED or an
				// ERROR.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Always saves the static current playlist. With none loaded, the result is
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		// CANCEL was already handled in onStartCommand before it was queued.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/** A CANCEL intent halts the running work immediately here on the calling thread. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the calling thread before the intent is queued, so cancel flags reach work
		// already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared, so it stays set for the rest of this service
				// instance.
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel(); 
				// stopSelf() without a start id ends the service, and intents still queued are not
				// handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
