/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts. Every step goes through setStatus, which
 * updates the status field and also writes it to shared preferences so the static readStatus
 * helpers can check progress from other components. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which the expand and save actions then read. Cancel intents are acted on
 * in onStartCommand, before they are queued, by marking the active loader or expander cancelled
 * and stopping the service; onDestroy does the same unless a save is running.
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

public class Audio593012_PlaylistManager extends IntentService {
	static final String			ACTION_PREFIX							= "com.briritra.sanfara.Audio593012.PlaylistManager.";
	static final String			ACTION_LOAD_PLAYLIST					= "com.briritra.sanfara.Audio593012.PlaylistManager.action.LOAD";
	static final String			ACTION_EXPAND_PLAYLIST					= "com.briritra.sanfara.Audio593012.PlaylistManager.action.EXPAND";
	static final String			ACTION_SAVE_PLAYLIST					= "com.briritra.sanfara.Audio593012.PlaylistManager.action.SAVE";
	static final String			ACTION_CANCEL							= "com.briritra.sanfara.Audio593012.PlaylistManager.action.CANCEL";
	static final String			BROADCAST_PLAYLIST_LOADED				= "com.briritra.sanfara.Audio593012.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED			= "com.briritra.sanfara.Audio593012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String			BROADCAST_PLAYLIST_EXPANDED				= "com.briritra.sanfara.Audio593012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String			BROADCAST_PLAYLIST_SAVED				= "com.briritra.sanfara.Audio593012.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String			BROADCAST_ERROR							= "com.briritra.sanfara.Audio593012.PlaylistManager.broadcast.ERROR";
	static final String			EXTRA_PLAYLIST_FILENAME					= "com.briritra.sanfara.PlaylistManager.extra.FILENAME";
	static final String			EXTRA_MAX_AGE_MILLISECS					= "com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String			EXTRA_PLAYLIST_STATUS					= "com.briritra.sanfara.PlaylistManager.extra.STATUS";
	static final String			EXTRA_PLAYLIST_ID						= "com.briritra.sanfara.PlaylistManager.extra.PLAYLIST_ID";
	static final String			EXTRA_PLAYLIST_FILES_RES_ID				= "com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID";
	static final String			EXTRA_PLAYLIST_TITLES_RES_ID			= "com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID";
	static final String			EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID		= "com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String			EXTRA_PLAYLIST_TRACK_TYPES_RES_ID		= "com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String			EXTRA_SAVE_AFTER_EXPANDING				= "com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String			STATE_PREFS_KEY							= "com.briritra.sanfara.Audio593012.PlaylistManager";
	static final String			PREF_KEY_STATUS							= "STATUS";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000); used as the max age when a load intent lacks
	 * the extra, whereas createLoadIntent always passes 0, which turns the age check off.
	 */
	static final long			MAX_AGE_ONE_DAY							= 86400000L;

	/**
	 * Static so it outlives a service instance, since an IntentService stops itself once its queue
	 * is empty; replaced only by successful loads, expansions and setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;		// The current playlist
	private LocalBroadcastManager	broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, so cancel marks set there must be visible to the worker.
	 */
	private volatile Playlist.PlaylistFile		loader;
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean	cancelled;

	public Audio593012_PlaylistManager() {
		super("Audio593012_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent for this service; the max age of 0 makes loadPlaylist skip
	 * the staleness check.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio593012_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
				Audio593012_PlaylistManager.class);
		intent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(Audio593012_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when stale, missing, unreadable, cancelled or failed. A cancel reported without
	 * an exception leaves status as the caller set it; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// Stored in the field before reading so a cancel arriving on the main thread can mark this
		// loader.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before the header, so age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a header timestamp 90000000 ms in
					// the past, ageMillis exceeds the limit and STALE is set; a negative age,
					// meaning a timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the new playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, distinct from a read failure.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last status persisted by setStatus, or UNKNOWN when none was stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statePrefs = context.getSharedPreferences(
				Audio593012_PlaylistManager.STATE_PREFS_KEY, Context.MODE_PRIVATE);
		if (statePrefs != null && statePrefs.contains(Audio593012_PlaylistManager.PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(statePrefs.getString(Audio593012_PlaylistManager.PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return Audio593012_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Lets other code replace the shared playlist that the expand and save actions read.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio593012_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistFile built from the playlist and broadcasts PLAYLIST_SAVED with the
	 * filename on success; a null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so a cancel intent can mark the writer as well.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio593012_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists the name with a synchronous commit, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences statePrefs = getSharedPreferences(Audio593012_PlaylistManager.STATE_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (statePrefs != null) {
			final SharedPreferences.Editor editor = statePrefs.edit();
			if (editor != null) {
				editor.putString(Audio593012_PlaylistManager.PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must be called before this; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio593012_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a field, so they work from any component
	 * without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Ready before any intent is handled, since every outcome is reported through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running; otherwise an active read or write is
		// marked cancelled, and a running or pending expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio593012_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				final long maxAgeMillis = intent
						.getLongExtra(Audio593012_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								Audio593012_PlaylistManager.MAX_AGE_ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio593012_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
									filename);
							broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result without a cancel means stale, missing or failed; the
						// status name sent here, as set by loadPlaylist, tells receivers which.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio593012_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_STATUS,
								status.name());
						broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
								filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is reported as a loading error without trying to
					// read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio593012_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so a load must have succeeded first;
				// otherwise ERROR_EXPANDING is broadcast with no id.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Each id names a string array resource; the four arrays are read below and
					// passed together to addTracks.
					final int filesResId = intent.getIntExtra(
							Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio593012_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio593012_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
					// Saving is requested only when the extra is true and the filename is not
					// empty; a null filename passes this check and then gets ERROR_SAVING from
					// savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									Audio593012_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before the build starts returns without building anything.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before tracks are added so a cancel from the
							// main thread can stop it.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Activity class, shuffle and repeat modes and the current index
								// are copied from the old playlist so they carry over to the
								// expanded one.
								expander.activityClassName = oldPlaylist.activityClassName;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.currentIndex = oldPlaylist.currentIndex;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build takes precedence over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it becomes the shared one
						// and is broadcast.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio593012_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error for the same file.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio593012_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment; if none was loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(Audio593012_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio593012_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Do nothing here, the cancel action is handled by onStartCommand()...
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio593012_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent still goes to super below and is queued, but onHandleIntent
				// does nothing with it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
