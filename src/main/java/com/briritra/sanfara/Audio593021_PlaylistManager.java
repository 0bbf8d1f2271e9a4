/*
 * Loads, expands and saves one playlist on the worker thread of an IntentService, and reports each
 * outcome through local broadcasts. A load reads the file header, rejects the file if it is older
 * than the allowed age, then reads the full playlist into the static currentPlaylist. An expand
 * builds a new playlist from currentPlaylist plus string-array resources, and can then save it. A
 * save writes currentPlaylist to a file. Every step persists its status in private shared
 * preferences, so other components can poll readStatus and the is* helpers, while a cancel intent
 * is caught in onStartCommand before it is queued.
 */
package com.briritra.sanfara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio593021_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, so every broadcast is sent after the service exists; broadcasts stay
	 * inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by callers and by later service instances; a successful load or
	 * expand sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value that setStatus persists; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The main thread marks this cancelled in onStartCommand and onDestroy while the worker is
	 * using it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;

	public Audio593021_PlaylistManager() {
	    super("Audio593021_PlaylistManager");
	}

	/**
	 * Gives "com.briritra.sanfara.Audio593021.PlaylistManager.action.", so ACTION_LOAD ends in
	 * "action.LOAD".
	 */
	private static String ACTION_PREFIX = getActionPrefix() + "action.";

	public static String getActionPrefix() {
	    return "com.briritra.sanfara.Audio593021.PlaylistManager.";
	}

	/**
	 * Unlike getActionPrefix(), this prefix has no "Audio593021."; senders and receivers must use these
	 * constants, not rebuilt strings.
	 */
	private static String EXTRA_PREFIX = "com.briritra.sanfara.PlaylistManager.extra.";  

	private static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";  

	private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";  
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The key text ends in TRACK_TYPES_RES_ID, so senders must use this constant.
	 */
	private static String EXTRA_ITEM_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Broadcast actions share the Audio593021 prefix, for example
	 * "...PlaylistManager.broadcast.ERROR".
	 */
	private static String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static String PREFS_NAME = "com.briritra.sanfara.Audio593021.PlaylistManager";
	/**
	 * The status is stored as an enum name under this key in the PREFS_NAME file.
	 */
	private static String STATUS_FILE_KEY = "STATUS";
	
	/**
	 * A max age of 0 skips the age check in loadPlaylist, so the file is accepted however old it
	 * is; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context caller, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, caller,
				Audio593021_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on any failure and leaves the reason in status: NOT_FOUND, ERROR_LOADING or
	 * STALE. If the loader reports cancellation, it returns null without changing the status.
	 * Reading only the header first lets a stale file be rejected before its body is read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistFile(); 
		if (loader == null) return null;

		try {
			// ensure the playlist has not expired	
			long now = System.currentTimeMillis();
			loader.readHeader(this, fileName);  			

			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {				
				return null;
			}

			long maxAgeMillisecs = maxAge;
			long age = now - loader.timestamp;

			// Example: with maxAge 86400000 and a timestamp 90000000 ms ago, age exceeds the limit
			// and the result is STALE. A timestamp in the future (negative age) is also stale, and
			// a maxAge of 0 or less skips the check.
			if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { 				
				setStatus(PlaylistStatus.STALE);
				return null;
			}    			

			Playlist playlist = loader.readPlaylist(this);  

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (java.io.FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (java.io.IOException ex) {
			ex.printStackTrace();				
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		

		return null;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; otherwise it parses the enum
	 * name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 
				ContextWrapper.MODE_PRIVATE);
		if (prefs == null) return status;
		if (prefs.contains(STATUS_FILE_KEY)) {
			String statusString = prefs.getString(STATUS_FILE_KEY, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}   

		return status;
	}

	/**
	 * Works from any component's context, because it reads only the persisted status and not the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the shared playlist that the next expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				ContextWrapper.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(STATUS_FILE_KEY, newStatus.name());
		editor.commit();
	}

	/**
	 * The current status is sent as the reason; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		{
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());   		
			if (fileName != null)
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			if (playlistId != null)
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast without
	 * touching the file. On success the status becomes SAVED and the file name is broadcast. An
	 * IOException gives ERROR_SAVING.
	 */
	private void savePlaylist(Playlist toSave, String fileName) {
		if (toSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);    		
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);      	
		loader = new Playlist.PlaylistFile(toSave); 
		if (loader == null) return;
		try { 
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			{
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (java.io.IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);				
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An active read or write is marked cancelled unless the status is SAVING, which lets a save
	 * run to completion. A running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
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

	/**
	 * Runs on the worker thread and handles one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the name is validated, so isLoadingOrExpanding is true for
				// the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);    		
					broadcastError(fileName, null);
					return;
				}
				Playlist result = loadPlaylist(fileName, maxAge);

				// Cancellation is checked first, so a cancel takes precedence even if a playlist
				// was read.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}		            	            
				else if (result == null) {
					Intent broadcastIntent = new Intent();
					{
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());            		
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);            		
					}
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				else if (result != null) {
					Intent broadcastIntent = new Intent();
					{
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					}
					broadcastManager.sendBroadcast(broadcastIntent);
				}		            				         			
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The base is whatever the last load, expand or setCurrentPlaylist stored.
				Playlist baseListing = currentPlaylist; 
				if (baseListing == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = baseListing.id;		

				Playlist result = null;

				// Each missing resource id extra reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_ITEM_TYPES_RES_ID, 0);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving even when the flag is set; a null name
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseListing.id);
					return;
				}
				else if (baseListing == null) {
					result = null;
				}
				else {					
					{
						Resources res = getResources();
						if (res != null) {
							// The builder takes the base playlist's id and title, so the expanded
							// playlist keeps the same id; the player settings are copied next.
							expander = new Playlist.PlaylistBuilder(baseListing.id, baseListing.title);
							if (expander != null) {
								String[] files =  res.getStringArray(filesResId);
								String[] titles =  res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.activityClassName = baseListing.activityClassName;
								builder.assetPath = baseListing.assetFolder;
								builder.shuffleMode = baseListing.shuffleMode;
								builder.repeatMode = baseListing.repeatMode;
								result = builder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}	
					}
				}

				// A cancel during the build discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The order is: AudioService first, then the broadcast, then the optional
					// save.
					AudioService.onPlaylistExpanded(result);
					
					if (result != null) {
						Intent broadcastIntent = new Intent();
						{
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						}
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers then see the status move
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(result, fileName);
					}
				} 
				else { // result == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);        
				savePlaylist(toSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand()           	
			}    			
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job
	 * instead of waiting behind it. stopSelf then triggers onDestroy, which cancels again. The
	 * cancel intent is still passed to super and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// handles canceling the task directly, i.e. even if "pending"
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;  				
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				} 
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
