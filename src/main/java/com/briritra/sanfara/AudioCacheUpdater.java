/*
 * Records one finished download: on an AsyncTask it finds the cache for AUDIO_CACHE_FILENAME, sets
 * path, cached flag and DOWNLOADED state for KEY, writes the file, then broadcasts the result and
 * stops its start id.
 */
package com.briritra.sanfara;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache of another cache file (the one
 * registered under its name, else the one in the file, else a new one) and saves that file, in
 * the foreground. Replies SAVED or ERROR with KEY and PATH, echoing AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		final String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra("com.briritra.sanfara.extra.KEY");
		final String path = intent.getStringExtra("com.briritra.sanfara.extra.PATH");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// A registered cache is updated in place, so its status listener, if any,
					// hears each of the three changes.
					AudioCacheMap cache = AudioCacheService.getCache(filename);
					if (cache == null) {
						try {
							cache = AudioCacheMap.read(AudioCacheUpdater.this, filename);
						} catch (FileNotFoundException e) {
							// Only a missing file starts a fresh cache; a corrupt file ends in
							// ERROR without writing.
							cache = new AudioCacheMap(null);
						}
					}
					// Each setter reports the item's current state, so a listener gets the old
					// state twice and DOWNLOADED only on the third call; setDownloaded(true) never
					// deletes a file, since deletion needs downloaded false.
					cache.setPath(key, path);
					cache.setDownloaded(key, true);
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					cache.write(AudioCacheUpdater.this, filename);
					return "SAVED";
				} catch (IOException | ClassNotFoundException e) {
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				Intent i = new Intent("com.briritra.sanfara.AudioCacheUpdater.broadcast." + result);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.briritra.sanfara.extra.KEY", key);
				i.putExtra("com.briritra.sanfara.extra.PATH", path);
				i.putExtra(AudioCacheService.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
				// AUTOPLAY defaults to false, and AUTOPLAY_INTENT is null when the starter did not
				// set it.
				i.putExtra(AudioCacheService.AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT));
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(i);
				stopForeground(true);
				stopSelf(startId);
			}
		}.execute();
		return Service.START_NOT_STICKY;
	}
}
