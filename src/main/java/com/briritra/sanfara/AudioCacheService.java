/*
 * Keeps one in-memory audio cache map for the selected cache file, tracks the downloads it starts,
 * and coordinates separate loader, saver, updater and downloader services through local
 * broadcasts. A static registry maps cache file names to maps, so a map can be looked up by name
 * with getCache while it is being loaded, saved or merged. Requests arrive through onStartCommand
 * actions or bound calls; download() starts the downloader under a foreground notification, and
 * the four receivers update item states, rebroadcast results under this service's actions and
 * count activeDownloads down. When the count reaches zero, shutdownForeground leaves the
 * foreground and saves the map if lastChangeTime is later than lastSaveTime. One save and one load
 * are tracked at a time, through savingFile and loadingFile.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHolder {
	/**
	 * Process-wide registry from cache file name to map. It stays null until the first
	 * registerCache call, and it is a ConcurrentHashMap, so reads and writes from different
	 * threads don't corrupt it.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * A null or empty name is ignored. A null cache removes the entry for that name, so
	 * registerCache("a", null) drops "a" from the registry.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if (caches != null) {
				if (cache != null) caches.put(filename, cache);
				else caches.remove(filename);
			}
		}
	}
	/**
	 * Returns null when the name is empty or no map has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) return caches.get(filename);
		return null;
	}
	
	/**
	 * Each receiver is created and registered in onCreate and unregistered and nulled in
	 * onDestroy, so a null field means it is not registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Built lazily by getNotificationBuilder and reused, so the content text and progress set on
	 * it carry over between builds.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * savingFile and loadingFile name the file whose save or load is in flight, or "" when none
	 * is. currentFile names the selected cache file. queuedFile names a file to load once the
	 * running save reports back.
	 */
	private String savingFile, loadingFile, currentFile = "", queuedFile = "";
	/**
	 * Millisecond wall-clock stamps. isDirty compares lastChangeTime with lastSaveTime, and
	 * saveStartTime holds the start of the save in flight.
	 */
	private long lastSaveTime, lastChangeTime, saveStartTime;
	/**
	 * Counts downloads this service started. It goes up in download() and down in the receivers,
	 * or in download() when that starts none. At zero the service leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads this service treats as its own. The set is null whenever it would be
	 * empty, and every removal path restores that, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Turns the map's delete outcomes into local broadcasts: success sends DELETED with the URI
	 * and path, failure sends ERROR with a localized message. It is attached to every map that
	 * becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(final String uri, final String path, final boolean ok) {
			if (ok) broadcastDeleted(uri, path);
			else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * This initializer runs before onCreate, which replaces the map only when it is null or the
	 * EMPTY map.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	
	/**
	 * Example: a save starts at 1000, a status change lands at 1005, and SAVED then sets
	 * lastSaveTime to 1000, which is below 1005, so the map is still dirty.
	 */
	private boolean isDirty() {
		return (lastChangeTime > lastSaveTime);
	}
	
	// Make a note that a file was not found, so future merges skip loading it
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			// The key "notfound_" plus the file name sits in the private "AudioCacheService"
			// preferences, which scheduleMerge reads. Nothing in this class clears the flag, and
			// apply writes it asynchronously.
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}
		}
	}
	
	/**
	 * Returns without saving when the name is empty, the map is null or that file is already being
	 * saved. The map is registered under the name first, so getCache finds it there during the
	 * save.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCache(filename, cache);
		i.putExtra(FILENAME, filename);
		savingFile = filename;
		// The stamp is taken before the saver starts, so any change made during the save is later
		// than it and keeps the map dirty.
		saveStartTime = System.currentTimeMillis();
		// On Android O and later this starts the saver as a foreground service, which then has to
		// call startForeground itself.
		ContextCompat.startForegroundService(this, i);
	}
	
	/**
	 * Handles the saver's three outcomes. A report whose file name is not savingFile is dropped,
	 * so a report about an earlier file changes nothing. Every accepted outcome clears savingFile
	 * and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.briritra.sanfara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// Only a successful save moves lastSaveTime, to the time it started, so a change
					// made while it ran still makes isDirty() true.
					lastSaveTime = saveStartTime;
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_SAVED);
					i.addCategory(ACTION_CATEGORY_BROADCAST);
					i.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					// Clearing savingFile lets a later save of the same file pass the check in
					// startSaver.
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// startLoader also clears queuedFile itself when the names match, so the
						// reset below it is a second guard.
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.briritra.sanfara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.briritra.sanfara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// The generic error carries no file name, only an empty FILE extra.
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Generic failure broadcast with an empty FILE extra and no ERROR_MESSAGE, used where the
	 * failing file is unknown.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(ACTION_CATEGORY_BROADCAST);
		i.putExtra("com.briritra.sanfara.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * A repeat request for the file already loading is dropped. The loader starts as an ordinary
	 * service, and the receivers below clear loadingFile when it reports.
	 */
	void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra(FILENAME, filename);
		loadingFile = filename;
		startService(i);
		if (filename.equals(queuedFile)) queuedFile = "";
	}
	
	/**
	 * Handles the loader's reports in two modes, chosen by MERGE_AND_DELETE. In merge mode,
	 * started by scheduleMerge, another file's map is folded into the current one and that file is
	 * removed. In normal mode, started by startLoader, the loaded map becomes current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.briritra.sanfara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge = false;
					if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
						// Merging applies only to a file other than the current one that has a map
						// in the registry.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap temp = getCache(filename);
							if (temp != null) {
								temp.deleteListener = deleteListener;
								temp.statusListener = cacheStatusListener;
								// The current map is merged with the loaded one, and the loaded
								// one then becomes current, carrying this service's listeners.
								if (temp != cache && cache != null) temp.merge(cache);
								cache = temp;
								// Re-registers the merged map under the current file's name, so
								// the registry no longer points at the map it replaced.
								registerCache(currentFile, cache);
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								// Deletes the merged file from app storage; the result is ignored.
								if (f.exists()) new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									public void onDeleteResult(boolean ok) {
									}
								}).execute(path);
								// Marking the file as not found and dropping its registry entry
								// keeps scheduleMerge from loading it again.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && caches != null) {
									caches.remove(filename);
								}
								merge = true;
							}
						}
						if (merge) {
							// Bumping lastChangeTime makes the merged map dirty, so the next
							// saveIfChanged writes it to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load for a file that is no longer current is ignored. Otherwise
						// switchCache picks up the loaded map from the registry and merges the
						// in-memory entries into it.
						if (filename.equals(currentFile)) {
							switchCache(filename, true);
							if (filename.equals(queuedFile)) queuedFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.briritra.sanfara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				// Cancellation is accepted only for the file that is loading, and it is relayed
				// under this service's CANCELLED action.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.briritra.sanfara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				// In merge mode a missing file is only recorded, so later merges skip it. In
				// normal mode it is reported as a generic error.
				if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.briritra.sanfara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME);
				// Errors in merge mode are dropped without a broadcast.
				if (!intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} 
		}
	};
	
	/**
	 * Handles reports from the updater, which records downloads that belong to other cache files.
	 * SAVED fires any autoplay intent and is relayed as DOWNLOADED. For keys in pendingDownloads,
	 * all three outcomes also remove the key and count activeDownloads down.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.briritra.sanfara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.sanfara.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.briritra.sanfara.extra.PATH");
					if (intent.getBooleanExtra(AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A PendingIntent cancelled by its owner throws CanceledException,
								// which is ignored here.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					
					// This was a download we started
					if (isPending(key)) {
						pendingDownloads.remove(key);
						// Resetting to null keeps the rule that the set is null whenever it is
						// empty.
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) shutdownForeground();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.briritra.sanfara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.sanfara.extra.KEY");
				
				// This was a download we started
				if (key != null && key.length() > 0 && isPending(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					activeDownloads--;
					if (activeDownloads <= 0) shutdownForeground();
				}
			} else if ("com.briritra.sanfara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.sanfara.extra.KEY");
				
				// This was a download we started
				if (key != null && key.length() > 0 && isPending(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					activeDownloads--;
					if (activeDownloads <= 0) shutdownForeground();
				}
			}
		}
	}
	
	/**
	 * Handles the downloader's reports. foreground is true when the report's AUDIO_CACHE_FILENAME
	 * equals currentFile. A report from another file is applied only when the current map holds
	 * that URI. Example: a download starts under "a", then "b" is selected; if b's map lacks the
	 * URI, DOWNLOADED is only forwarded to the updater for "a".
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
			final boolean foreground = (filename != null && filename.equals(currentFile));
			if ("com.briritra.sanfara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (foreground || cache.hasItem(fromUri))) {
					final String path = intent.getStringExtra(TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Any download seen starting for the current map joins the pending set,
					// whether or not download() started it.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, path);
				}
			} else if ("com.briritra.sanfara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (foreground || cache.hasItem(fromUri)) {
						final String path = intent.getStringExtra(TO_PATH);
						// Marks the item as on disk before setting its state, so a state-change
						// listener already sees it as downloaded.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// wasPending is read before the URI leaves the set, because removing it
						// makes isPending false.
						boolean wasPending = foreground || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						
						// This was a download we started
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) shutdownForeground();
						}
					}
					// Runs whether or not the current map took the item. The forwarded intent
					// carries all of the original extras plus the owning file name, the key and
					// the path, and the updater starts as a foreground service.
					if (!foreground) {
						final String path = intent.getStringExtra(TO_PATH);
						if (filename != null && filename.length() > 0 &&
							fromUri != null && fromUri.length() > 0 &&
							path != null && path.length() > 0) {
							// The download belongs to another cache file, so let the updater record it there
							Intent i = new Intent("com.briritra.sanfara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							i.putExtras(intent.getExtras());
							i.putExtra(AUDIO_CACHE_FILENAME, filename);
							i.putExtra("com.briritra.sanfara.extra.KEY", fromUri);
							i.putExtra("com.briritra.sanfara.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.briritra.sanfara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (foreground || cache.hasItem(fromUri))) {
					// Missing byte counts default to 0.
					final long bytes = intent.getLongExtra("com.briritra.sanfara.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.briritra.sanfara.extra.TOTAL_BYTES", 0);
					final String path = intent.getStringExtra(TO_PATH);
					// Keeps the text after the last '/' or, when there is none, after the last
					// backslash. For example, "/data/a/song.mp3" gives "song.mp3", a path with no
					// separator stays whole, and a null path gives "".
					String lastSegment = "";
					if (path != null) {
						lastSegment = path;
						int i = lastSegment.lastIndexOf('/');
						if (i < 0) i = lastSegment.lastIndexOf('\\');
						if (i >= 0) lastSegment = lastSegment.substring(i + 1);
					}
					// The long counts are narrowed to int for setProgress. Using the foreground
					// notification's id updates that same notification instead of adding a new
					// one.
					final Notification notification = getNotificationBuilder().setContentText(lastSegment).setProgress((int)total, (int)bytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.briritra.sanfara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (foreground || cache.hasItem(fromUri))) {
					// The item is marked CANCELLED even when the download is not counted as this
					// service's own.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					if (foreground || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						// This was a download we started
						activeDownloads--;
						if (activeDownloads <= 0) shutdownForeground();
					}
				}
			} else if ("com.briritra.sanfara.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (foreground || cache.hasItem(fromUri))) {
					// The downloader's message, when present, is relayed with the URI as the FILE
					// extra; otherwise the generic error goes out.
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					final String message = intent.getStringExtra(ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_ERROR);
						i.addCategory(ACTION_CATEGORY_BROADCAST);
						i.putExtra(ERROR_MESSAGE, message);
						i.putExtra("com.briritra.sanfara.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(i);
					}
					else broadcastError();
					if (foreground || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						// This was a download we started
						activeDownloads--;
						if (activeDownloads <= 0) shutdownForeground();
					}
				}
			}
		}
	}
	
	/**
	 * Added to every broadcast sent here and to every filter registered here. An intent matches a
	 * filter only if the filter lists all of the intent's categories, so the two must agree.
	 */
	private static final String ACTION_CATEGORY_BROADCAST = "android.intent.category.DEFAULT";
	/**
	 * Actions without BROADCAST in their name are handled by onStartCommand, where START and
	 * SET_ITEM do nothing. The BROADCAST actions go out through the local broadcast manager.
	 */
	public static final String ACTION_START = "com.briritra.sanfara.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.briritra.sanfara.AudioCache.action.DOWNLOAD";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.briritra.sanfara.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.briritra.sanfara.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.briritra.sanfara.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.briritra.sanfara.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_BROADCAST_SAVED = "com.briritra.sanfara.AudioCache.broadcast.SAVED";
	public static final String ACTION_BROADCAST_LOADED = "com.briritra.sanfara.AudioCache.broadcast.LOADED";
	public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.briritra.sanfara.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.briritra.sanfara.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DELETE = "com.briritra.sanfara.AudioCache.action.DELETE";
	public static final String ACTION_BROADCAST_DELETED = "com.briritra.sanfara.AudioCache.broadcast.DELETED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.briritra.sanfara.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "com.briritra.sanfara.AudioCache.broadcast.ERROR";
	public static final String ACTION_SET_ITEM = "com.briritra.sanfara.AudioCache.action.SET_ITEM";
	
	/**
	 * Extra keys used both in incoming requests and in intents this service sends to the loader,
	 * saver, downloader and updater.
	 */
	public final static String FILENAME ="com.briritra.sanfara.extra.FILENAME";
	public final static String MERGE_AND_DELETE ="com.briritra.sanfara.extra.MERGE_AND_DELETE";
	public final static String ONLY_IF_CHANGED ="com.briritra.sanfara.extra.ONLY_IF_CHANGED";
	public final static String FROM_URI ="com.briritra.sanfara.extra.FROM_URI";
	public final static String TO_PATH ="com.briritra.sanfara.extra.TO_PATH";
	public final static String ERROR_MESSAGE ="com.briritra.sanfara.extra.ERROR_MESSAGE";
	public final static String TIMESTAMP = "com.briritra.sanfara.extra.TIMESTAMP";
	public final static String AUDIO_CACHE_FILENAME = "com.briritra.sanfara.extra.AUDIO_CACHE_FILENAME";
	public final static String AUTOPLAY = "com.briritra.sanfara.extra.AUTOPLAY";
	public final static String AUTOPLAY_INTENT = "com.briritra.sanfara.extra.AUTOPLAY_INTENT";
	public final static String OVERWRITE = "com.briritra.sanfara.extra.OVERWRITE";
	public final static String STATUS = "com.briritra.sanfara.extra.STATUS";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// The shared EMPTY map is replaced as well, so status changes never land on it.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(deleteListener);
		cache.statusListener = cacheStatusListener;
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.sanfara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.briritra.sanfara.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.briritra.sanfara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.briritra.sanfara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.briritra.sanfara.FileDownloader.broadcast.ERROR");
			filter.addCategory(ACTION_CATEGORY_BROADCAST);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.sanfara.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.briritra.sanfara.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.briritra.sanfara.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(ACTION_CATEGORY_BROADCAST);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver receiver also resets savingFile, so no stale save blocks
				// startSaver.
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.sanfara.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.briritra.sanfara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.briritra.sanfara.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.briritra.sanfara.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(ACTION_CATEGORY_BROADCAST);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.sanfara.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.briritra.sanfara.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.briritra.sanfara.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(ACTION_CATEGORY_BROADCAST);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind when clients bind again later.
		return true;
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		
		super.onDestroy();
	}
	
	/**
	 * Does nothing when the map is clean, and startSaver skips it when no file is current.
	 */
	private void saveIfChanged() {
		if (!isDirty()) return;
		startSaver(currentFile, cache);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME);
			if (filename == null || filename.length() == 0) { if (currentFile != null && currentFile.length() > 0) filename = currentFile; }
			if (!intent.getBooleanExtra(AudioCacheService.ONLY_IF_CHANGED, false) || isDirty()) saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME);
			if (filename == null || filename.length() == 0) { if (currentFile != null && currentFile.length() > 0) filename = currentFile; }
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String key = intent.getStringExtra(AudioCacheService.FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			final String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
			deleteCachedFile(uri);
		}
		return Service.START_NOT_STICKY;
	}
    
    /**
     * filename must be non-null. The loader is asked for another file in merge mode, unless that
     * file is the current one or is already recorded as not found.
     */
    public final void scheduleMerge(String filename) {
    	if (filename.length() <= 0) return;
		boolean notFound = false;
		if (filename.length() > 0) {
			// Skip files that were already recorded as missing
			final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
		}
		if (!notFound && !filename.equals(currentFile)) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(FILENAME, filename);
			loader.putExtra(MERGE_AND_DELETE, true);
			startService(loader);
		}
    }
    
    /**
     * filename must be non-null, and selecting the current file again does nothing. When another
     * file is current, its map is registered and saved, and the new file gets its own map without
     * merging. When no file is current yet, the in-memory map is merged into the new file's map.
     */
    public final void selectFile(String filename) {
    	if (filename.length() <= 0) return;
    	if (cache != null) {
    		if (filename.equals(currentFile)) return;
	    	if (currentFile != null && currentFile.length() > 0) {
	    		registerCache(currentFile, cache);
	    		saveCache(currentFile);
	    	} else {
	    		// No file selected yet, so merge the current in-memory cache into the new one
	    		switchCache(filename, true);
	    		return;
	    	}
    	}
		// With merge false, a file missing from the registry gets a fresh empty map and a load.
		// The loader's LOADED report then calls switchCache with merge true to bring in the file's
		// contents.
		switchCache(filename, false);
    }
	
	/**
	 * Each call past the pending check counts as one active download and puts the service in the
	 * foreground. The receivers count it down again, or this method when it starts no download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true when the URI is already pending, already cached on disk, or now
		// downloading. It returns false for a missing map, an empty URI or caching turned off. The
		// notification goes up before these checks, so every early return has to count down again.
		if (isPending(uri)) return true;
		
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		
		if (cache == null || uri == null || uri.length() <= 0) {
			activeDownloads--;
			if (activeDownloads <= 0) shutdownForeground();
			return false;
		}
        // A cached item counts only while its file still exists; otherwise it is downloaded again
        // to a new path.
        if (!overwrite && cache.isCached(uri)) {
        	final String filepath = cache.getPath(uri);
			File f = new File(filepath);
			if (f.exists()) {
				cache.setStatus(uri, CacheItem.CacheState.READY);
				Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
				i.addCategory(ACTION_CATEGORY_BROADCAST);
				i.putExtra(FROM_URI, uri);
				i.putExtra(TO_PATH, filepath);
				broadcastManager.sendBroadcast(i);
				activeDownloads--;
				if (activeDownloads <= 0) shutdownForeground();
				return true;
			}
        }
        if (!CachePrefs.isCacheEnabled()) {
			activeDownloads--;
			if (activeDownloads <= 0) shutdownForeground();
			return false;
        }
		
        // Setting QUEUED fires cacheStatusListener, which marks the map dirty and broadcasts the
        // change.
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
		
		// Start downloading the file
		new File(cache.getDirectory()).mkdirs();
		String localpath = cache.newLocalPath(uri);
		// The new path is stored on the item first, so TO_PATH reads it back from the map.
		cache.setPath(uri, localpath);
        Intent i = new Intent(this, FileDownloader.class);
		i.putExtra(FROM_URI, uri);
		i.putExtra(TO_PATH, cache.getPath(uri));
		i.putExtra("com.briritra.sanfara.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra(AUTOPLAY, autoplay);
		// Tags the download with the current file; FileDownloaderReceiver compares this tag with
		// currentFile to set its foreground flag.
		i.putExtra(AUDIO_CACHE_FILENAME, currentFile);
		i.putExtra(TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null) i.putExtra(AUTOPLAY_INTENT, autoplayIntent);
		i.putExtra(OVERWRITE, false); // Never re-download an existing file
		
		// Tells the downloader to refuse HTML responses.
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		i.putStringArrayListExtra("com.briritra.sanfara.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

		// This is a download we started
		addPendingDownload(uri);
		
		startService(i);
		
		return true;
	}
	
	public final boolean queueDownload(String uri) {
		// Plain download: no overwrite and no autoplay.
		return download(uri, false, false, null);
	}
	
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}
	
	/**
	 * Safe to call with a null URI or when no download is pending.
	 */
	final boolean isPending(String uri) {
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}
	
	private void addPendingDownload(String uri) {
		// Created on first use and dropped again whenever it empties.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(uri);
	}
	
	public final void cancelDownload(String uri) {
		// Only QUEUED or DOWNLOADING items are sent a CANCEL request. A later CANCELLED broadcast
		// from the downloader is handled by FileDownloaderReceiver.
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.briritra.sanfara.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
        		i.putExtra(FROM_URI, uri);
        		i.putExtra(TIMESTAMP, System.currentTimeMillis());
        		i.putExtra(AUDIO_CACHE_FILENAME, currentFile);
                startService(i);
			}
		}
	}
	
	public final boolean deleteCachedFile(final String uri) {
		// Returns false when there is no map, the URI is empty, caching is off or the URI is not
		// cached. Otherwise it returns true, even when the stored path is empty and nothing is
		// done.
		if (cache == null || uri == null || uri.length() <= 0 || !CachePrefs.isCacheEnabled()) return false;
		if (cache.isCached(uri)) {
			final String path = cache.getPath(uri);
			if (path == null || path.length() <= 0) return true;
			final File f = new File(path);
			if (f.exists()) {
				// Deletion runs through FileDeleteTask. Its callback clears the downloaded flag
				// and broadcasts DELETED on success, or sends an error message on failure.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean ok) {
						if (ok) {
							cache.setDownloaded(uri, false);
							cache.setStatus(uri, CacheItem.CacheState.READY);
		                    broadcastDeleted(uri, path);
						} else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(path);
				return true;
			}
			
			// The file is missing, so clear its cached properties
			cache.setDownloaded(uri, false);
			cache.setStatus(uri, CacheItem.CacheState.READY);
			return true;
		}
		return false;
	}
	
	private void switchCache(final String filename, final boolean merge) {
		// A file missing from the registry gets a fresh registered map and a load; a registered
		// map takes this service's listeners and, when merge is set, is merged with the current
		// map. In both cases the file becomes current.
		AudioCacheMap temp = getCache(filename);
		if (temp == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			temp.deleteListener = deleteListener;
			temp.statusListener = cacheStatusListener;
			if (merge && cache != null && temp != cache) temp.merge(cache);
			cache = temp;
		}
		currentFile = filename;
	}
	
	/**
	 * Optional outside listener, called after each status-change broadcast; null means none.
	 */
	private ServiceHolder.StatusListener statusListener;
	
	/**
	 * Every status change marks the map dirty and broadcasts STATUS_CHANGE, carrying the state's
	 * enum name and the URI as FILE.
	 */
	private StatusListener cacheStatusListener = new ServiceHolder.StatusListener() {
		@Override
		public void onStatusChanged(final String uri, final CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_STATUS_CHANGE);
			i.addCategory(ACTION_CATEGORY_BROADCAST);
			i.putExtra(STATUS, status.name());
			i.putExtra("com.briritra.sanfara.extra.FILE", uri);
	        broadcastManager.sendBroadcast(i);
			if (statusListener != null) statusListener.onStatusChanged(uri, status);
		}
	};
	
	/**
	 * These accessors go to the current map and return defaults while it is null, for example
	 * after onDestroy.
	 */
	public final CacheItem getCacheItem(String uri) {
    	if (cache != null) return cache.getItem(uri);
    	else return CacheItem.empty();
    }
    
    public final boolean hasItem(String uri) {
    	if (cache != null) return cache.hasItem(uri);
    	else return false;
    }
    
    public final void setItemProgress(String uri, int progress) {
    	if (cache != null) cache.setProgress(uri, progress);
    }
    
    public final void setCached(String uri, boolean flag) {
    	if (cache != null) cache.setDownloaded(uri, flag);
    }
    
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
    	if (cache != null) cache.setStatus(uri, status);
    }
    
    public final boolean isCached(String uri) {
    	if (cache != null) return cache.isCached(uri);
    	else return false;
    }
    
    public final String getCacheFilePath(String filename) {
    	// Keeps only the last name component, so "x/y/list.dat" resolves to list.dat inside the
    	// cache directory.
    	if (cache != null) return new File(cache.getDirectory(), new File(filename).getName()).getPath();
    	else return "";
    }
    
	private void shutdownForeground() {
		// Resetting the count to zero clears any negative count left by extra decrements. The map
		// is saved if dirty, and stopForeground(true) also removes the notification.
		activeDownloads = 0;
        saveIfChanged();
		stopForeground(true);
	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built on the "audio_cache" channel from onCreate and shared by download() and the
		// progress updates, so a progress bar set earlier stays on later builds.
		if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
	        .setShowWhen(false)
		;
		return notificationBuilder;
	}
	
	/**
	 * This and the helpers below each send one local broadcast with the DEFAULT category, so only
	 * receivers registered with LocalBroadcastManager in this process get them.
	 */
	void broadcastLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.ACTION_BROADCAST_LOADED);
		i.addCategory(AudioCacheService.ACTION_CATEGORY_BROADCAST);
		i.putExtra(AudioCacheService.FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * DOWNLOADED carries the source URI and the local path, either from the downloader or relayed
	 * from the updater.
	 */
	void broadcastDownloaded(final String fromUri, final String path) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_DOWNLOADED);
		i.addCategory(ACTION_CATEGORY_BROADCAST);
		i.putExtra(AudioCacheService.FROM_URI, fromUri);
		i.putExtra(AudioCacheService.TO_PATH, path);
		broadcastManager.sendBroadcast(i);
	}
	
	void broadcastDownloading(final String fromUri, final String path) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_DOWNLOADING);
		i.addCategory(ACTION_CATEGORY_BROADCAST);
		i.putExtra(AudioCacheService.FROM_URI, fromUri);
		i.putExtra(AudioCacheService.TO_PATH, path);
		broadcastManager.sendBroadcast(i);
	}
	
	void broadcastDeleted(final String fromUri, final String path) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_DELETED);
		i.addCategory(ACTION_CATEGORY_BROADCAST);
		i.putExtra(AudioCacheService.FROM_URI, fromUri);
		i.putExtra(AudioCacheService.TO_PATH, path);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * CANCELLED names the cache file whose load or save was cancelled, not a download URI.
	 */
	void broadcastCancelled(final String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_CANCELLED);
		i.addCategory(ACTION_CATEGORY_BROADCAST);
		i.putExtra(AudioCacheService.FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Error with a readable message and the URI as the FILE extra, unlike broadcastError, which
	 * sends neither.
	 */
	void broadcastErrorMessage(final String uri, final String message) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(ACTION_CATEGORY_BROADCAST);
		i.putExtra(AudioCacheService.ERROR_MESSAGE, message);
		i.putExtra("com.briritra.sanfara.extra.FILE", uri);
		broadcastManager.sendBroadcast(i);
	}

}
