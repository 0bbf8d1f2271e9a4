/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome as a local broadcast and records progress as a status name in
 * private SharedPreferences, which readStatus and the isXxx helpers read from any context. A
 * loaded or expanded playlist is kept in the static currentPlaylist, and ACTION_EXPAND and
 * ACTION_SAVE read it, so they need a prior successful load or a setCurrentPlaylist call.
 * Cancellation arrives through onStartCommand on the main thread: it sets a volatile flag and
 * cancels the active loader or builder, and the worker checks these after its blocking calls
 * return.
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

public class Audio593017_PlaylistManager extends IntentService {
	
	/**
	 * Serves both as the SharedPreferences file name and as the root of the action and broadcast
	 * names.
	 */
	private static  final  String  PREFERENCE_BASE				= "com.briritra.sanfara.Audio593017.PlaylistManager";
	
	public  static  final  String  BASE							= PREFERENCE_BASE + ".";
	
	private static  final  String  ACTION_BASE					= BASE + "action.";
	public  static  final  String  ACTION_CANCEL				= ACTION_BASE + "CANCEL";
	public  static  final  String  ACTION_LOAD					= ACTION_BASE + "LOAD";
	public  static  final  String  ACTION_SAVE					= ACTION_BASE + "SAVE";
	public  static  final  String  ACTION_EXPAND				= ACTION_BASE + "EXPAND";

	/**
	 * Extra keys use their own prefix rather than BASE, so they do not start with
	 * getActionPrefix().
	 */
	private static final String	EXTRA_BASE						= "com.briritra.sanfara.PlaylistManager.extra.";
	public  static final String FILENAME_EXTRA					= EXTRA_BASE + "FILENAME";
	public  static final String STATUS_EXTRA					= EXTRA_BASE + "STATUS";
	public  static final String PLAYLIST_ID_EXTRA				= EXTRA_BASE + "PLAYLIST_ID";
	public  static final String MAX_AGE_EXTRA					= EXTRA_BASE + "MAX_AGE_MILLISECS";
	public  static final String FILES_RES_ID_EXTRA				= EXTRA_BASE + "FILES_RES_ID";
	public  static final String TITLES_RES_ID_EXTRA				= EXTRA_BASE + "TITLES_RES_ID";
	public  static final String DESCRIPTIONS_RES_ID_EXTRA		= EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public  static final String TRACK_TYPES_RES_ID_EXTRA		= EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public  static final String SAVE_AFTER_EXPANDING_EXTRA		= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_BASE 					= BASE + "broadcast.";
	public  static final String ERROR_BROADCAST					= BROADCAST_BASE + "ERROR";
	public  static final String PLAYLIST_LOADED_BROADCAST		= BROADCAST_BASE + "PLAYLIST_LOADED";
	public  static final String PLAYLIST_NOT_LOADED_BROADCAST	= BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public  static final String PLAYLIST_SAVED_BROADCAST		= BROADCAST_BASE + "PLAYLIST_SAVED";
	public  static final String PLAYLIST_EXPANDED_BROADCAST		= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster; 
	
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; loader holds a reading file during a load and a writing file during
     * a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only onStartCommand sets this, and nothing resets it, so it stays true for any later intents
     * handled by the same instance.
     */
    private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the persisted status; broadcasts take their STATUS extra from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio593017_PlaylistManager() {
		super("Audio593017_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio593017_PlaylistManager.ACTION_LOAD, null, context, Audio593017_PlaylistManager.class);
		intent.putExtra(Audio593017_PlaylistManager.FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(Audio593017_PlaylistManager.MAX_AGE_EXTRA, (long ) 0);
		return  intent;
	}
	
	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences  settings = context.getSharedPreferences(PREFERENCE_BASE, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return  status;
	}
	
	public static String getActionPrefix() {
		return BASE;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise replaces
     * loader with a writing file, so onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistFile(playlist);
    		try {
    			if (loader != null) {
					loader.save(this, filename);
    				
    				setStatus(PlaylistStatus.SAVED);
    	    		Intent intent = new Intent();
    	    		intent.setAction(Audio593017_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
    	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		intent.putExtra(Audio593017_PlaylistManager.FILENAME_EXTRA, filename);
    	    		broadcaster.sendBroadcast(intent);
    			}
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
    		}
    	}
    }

	/**
	 * commit writes synchronously, so a status read through readStatus already matches any
	 * broadcast sent after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences  settings = getSharedPreferences(PREFERENCE_BASE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor  editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS_EXTRA carries the current status field, so callers call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio593017_PlaylistManager.ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio593017_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(Audio593017_PlaylistManager.FILENAME_EXTRA, filename);
		if (playlistId != null)
			intent.putExtra(Audio593017_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return  currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from components that hold no
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return  (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus  status = readStatus(context);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus  status = readStatus(context);
		return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A save in progress is left to finish; only a read or write outside SAVING is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        	loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
        	builder.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist	playlist = null;
			String		action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String	filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent the limit is one day: 86400 * 1000 = 86,400,000 ms,
				// which fits in an int before widening to long.
				long	maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the null result, so a cancelled read reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || ((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra gives the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio593017_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio593017_PlaylistManager.STATUS_EXTRA, status.name());
						broadcast.putExtra(Audio593017_PlaylistManager.FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent  broadcast = new Intent();
							broadcast.setAction(Audio593017_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; failed or
							// cancelled loads keep the previous playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Audio593017_PlaylistManager.FILENAME_EXTRA, filename);
							broadcast.putExtra(Audio593017_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist with the base playlist's id, title and playback settings,
				// plus tracks from four string-array resources named by the res-id extras.
				setStatus(PlaylistStatus.EXPANDING);
				boolean save 				= false;
				Playlist basePlaylist 		= currentPlaylist;
				Resources resources 		= null;
				String	 filename			= null;
				if (basePlaylist != null) {
					String  basePlaylistId	= basePlaylist.id;
					
					// Each res-id extra defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all four.
					int filesResId 			= intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId 		= intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId  	= intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId    	= intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename				= intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, so save can be true and savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// A cancel that arrived before building stops here without touching the
					// builder or currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null && (resources = getResources()) != null) {
						builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (builder == null)
							playlist 	= null;
						else  {
							String[] 	files 			= resources.getStringArray(filesResId);
							String[] 	titles 			= resources.getStringArray(titlesResId);
							String[] 	descriptions	= resources.getStringArray(descriptionsResId);
							String[] 	trackTypes 		= resources.getStringArray(trackTypesResId);
							builder.activityClassName = basePlaylist.activityClassName;
							builder.shuffleMode = basePlaylist.shuffleMode;
							builder.repeatMode = basePlaylist.repeatMode;
							builder.currentIndex = basePlaylist.currentIndex;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				
	
					// See if the playlist expansion task has been cancelled.
					
					if (builder != null && builder.isCancelled()) {
						// builder.cancel() from onStartCommand is seen here once build returns.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
				 	   
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio593017_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(Audio593017_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
				 	   
						if (save) {
							// Moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist overwrites SAVING with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can signal a worker that is
		// busy; the cancel intent still goes to super and later reaches onHandleIntent, which
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (builder != null)
				builder.cancel();
			// stopSelf without an id stops the service at once, which leads to onDestroy.
			stopSelf();
		}
		
		return  super.onStartCommand(intent, flags, startId);
	}

    /**
     * Reads the header first and only reads the body when the file is recent enough; a null result
     * leaves the reason in status as ERROR_LOADING, STALE or NOT_FOUND, or leaves LOADING when the
     * read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist  playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
	    	try {
	    		// now is taken before the header read, so a slow read does not make the file seem
	    		// older.
	    		long  now = System.currentTimeMillis();
				
	    		// First read the playlist file's header and check its age.
	    		
	    		loader.readHeader(this, filename);
	    		// A failed read is ERROR_LOADING; a cancelled one is reported by the caller.
	    		if (loader.hasFailed())
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		if (loader.isCancelled() || loader.hasFailed())
	    			return  playlist;

	    		long  age = now - loader.timestamp;

	    		// A maxAge of 0 or less skips the check. With maxAge 86,400,000 and a timestamp
	    		// 90,000,000 ms before now, age exceeds the limit and the file is STALE; a
	    		// negative age, a timestamp in the future, is also STALE.
	    		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return  null;
	    		}
	    		
	    		// The playlist file is recent enough -- go ahead and load its contents.
	    		
	    		playlist = loader.readPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		
	    		// This notification happens inside the worker before onHandleIntent checks for
	    		// cancellation or sends PLAYLIST_LOADED.
	    		AudioService.onPlaylistLoaded(playlist);              // Notify AudioService player of load
	    	} catch (FileNotFoundException ex) {
	    		// FileNotFoundException is a subclass of IOException, so this catch must come
	    		// first to report NOT_FOUND instead of ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return  playlist;
    }
}
