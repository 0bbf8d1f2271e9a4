/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and recording a status in SharedPreferences that other components query
 * through readStatus and the is-helpers. onHandleIntent runs one queued LOAD, EXPAND or SAVE
 * intent at a time, while onStartCommand handles CANCEL on the main thread before any queueing.
 * The static currentPlaylist links the actions: a successful LOAD or EXPAND stores into it, and
 * EXPAND and SAVE read it, so one of those or setCurrentPlaylist must run first. Cancellation
 * reaches running work through the volatile cancelled flag and the loader and expander fields.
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

public class Audio593011_PlaylistManager
extends IntentService
{
  public static final String ACTION_PLAYLIST_ERROR = "com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.ERROR";
  public static final String ACTION_PLAYLIST_EXPANDED = "com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_LOADED = "com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = "com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_SAVED = "com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_PREFIX = "com.briritra.sanfara.Audio593011.PlaylistManager.";
  public static final String CATEGORY = "android.intent.category.DEFAULT";
  public static final String EXPAND_ACTION = "com.briritra.sanfara.Audio593011.PlaylistManager.action.EXPAND";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = "com.briritra.sanfara.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.briritra.sanfara.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.briritra.sanfara.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * 86400000 ms is 24 hours; LOAD uses this as the maximum age when the intent carries no max-age
   * extra.
   */
  private static final long FRESHNESS_MILLISECS = 86400000L;
  public static final String LOAD_ACTION = "com.briritra.sanfara.Audio593011.PlaylistManager.action.LOAD";
  private static final String PREFS_NAME = "com.briritra.sanfara.Audio593011.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  public static final String SAVE_ACTION = "com.briritra.sanfara.Audio593011.PlaylistManager.action.SAVE";
  /**
   * Static, so it outlives any single service instance and stays reachable through
   * getCurrentPlaylist after the service stops.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; once set it stays true for this instance.
   */
  private volatile boolean cancelled;
  /**
   * Held in fields, and volatile, so that onStartCommand and onDestroy can cancel the builder or
   * file that the worker thread is using.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistFile loader;
  /**
   * In-memory copy of the status; setStatus keeps it and the stored preference equal, and
   * broadcastError reports this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio593011_PlaylistManager()
  {
    super("Audio593011_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so the stored playlist is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.briritra.sanfara.Audio593011.PlaylistManager.action.LOAD", null, context, Audio593011_PlaylistManager.class);
    intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the header first, then checks for cancel or failure, then age, and only then reads the
   * tracks. For example, with maxAge 86400000 and a timestamp two days old, age is 172800000,
   * which exceeds the limit, so the result is STALE and null. Returns null for stale, failed,
   * cancelled, missing or unreadable files; a cancelled read leaves the status untouched for the
   * caller to set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the header is read so the age is measured from the start of the call.
        long now = System.currentTimeMillis();
        this.loader.readHeader(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed())
        {
          long age = now - this.loader.timestamp;
          // A stored playlist that is too old (or from the future) is not used.
          if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of the playlist here, before onHandleIntent stores it or
          // broadcasts.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A header read that failed is ERROR_LOADING; a cancelled one is reported by the caller.
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  public static String getActionPrefix()
  {
    return "com.briritra.sanfara.Audio593011.PlaylistManager.";
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored; a stored string must be the exact name of a
   * PlaylistStatus constant for valueOf to accept it.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
    {
      return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, null filename or empty filename skips the write and ends in ERROR_SAVING with
   * an error broadcast, as does an IOException from save.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        // The status is committed before the broadcast so a receiver that calls readStatus already
        // sees SAVED.
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(CATEGORY);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Each status change goes to both the field and the preference, so it must run on the thread
   * that owns the current task.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.briritra.sanfara.Audio593011.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so readStatus in other components sees the new value
        // straight away.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status, so callers call setStatus with the error status first; null filename
   * or id is simply left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_PLAYLIST_ERROR);
    errorIntent.addCategory(CATEGORY);
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the stored preference, not the instance field, so any component with a
   * context can ask without a service reference.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish; a read or a write under any other status is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
      this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (LOAD_ACTION.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An absent extra gives the 24-hour default; createLoadIntent passes 0 to turn the check
      // off.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESHNESS_MILLISECS);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Checked after the load returns, so a cancel that arrives mid-read gives CANCELLED_LOADING
      // even when a playlist was read, and that playlist is not stored in currentPlaylist.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled())
          || (this.expander != null && this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(CATEGORY);
        // currentPlaylist changes only on success, so a failed or stale load keeps the previous
        // playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(CATEGORY);
      // The status here is STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if (EXPAND_ACTION.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs an earlier LOAD or setCurrentPlaylist; otherwise it reports
      // ERROR_EXPANDING without a playlist id.
      Playlist original = currentPlaylist;
      if (original == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = original.id;
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty-string test, so with the flag set saveAfterExpanding is
      // true and savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, original.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            // Copies playback settings so the expanded playlist keeps the original's activity,
            // shuffle and repeat modes and current position.
            builder.activityClassName = original.activityClassName;
            builder.shuffleMode = original.shuffleMode;
            builder.repeatMode = original.repeatMode;
            builder.currentIndex = original.currentIndex;
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build because onStartCommand may cancel the builder while addTracks is
      // running on this thread.
      if (this.expander != null && this.expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        // Order here is status, AudioService, currentPlaylist, broadcast, then the optional save,
        // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(CATEGORY);
        currentPlaylist = expanded;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        this.broadcaster.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          savePlaylist(expanded, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (SAVE_ACTION.equals(action))
    {
      // Saves whatever currentPlaylist holds; if none has been loaded or expanded, savePlaylist
      // reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // The cancel action is handled in onStartCommand.
  }

  /**
   * Runs on the main thread before the intent joins the queue, so CANCEL can stop work the worker
   * thread is doing now; stopSelf leads to onDestroy, and the CANCEL intent itself still reaches
   * onHandleIntent, which matches no action for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null
        && "com.briritra.sanfara.Audio593011.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      // Because the flag is never reset, any LOAD or EXPAND that this instance still runs
      // afterwards ends as cancelled; SAVE does not check it.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
