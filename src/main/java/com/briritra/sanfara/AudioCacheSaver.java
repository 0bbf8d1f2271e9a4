/*
 * One start request per save: the cache is looked up by file name in AudioCacheService's registry
 * on the main thread, serialised on an AsyncTask, and the outcome broadcast locally before the
 * notification is removed and that start id stopped.
 */
package com.briritra.sanfara;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a file name to that file in the background, in the
 * foreground, and replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The service stays in the foreground until onPostExecute calls stopForeground(true),
		// which also removes this notification.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
		// Fetched once, before the task starts; a later registration under the same name is not
		// seen.
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					cache.write(AudioCacheSaver.this, filename);
					return "SAVED";
				} catch (IOException e) {
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				Intent i = new Intent("com.briritra.sanfara.AudioCacheSaver.broadcast." + result);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(AudioCacheService.FILENAME, filename);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(i);
				stopForeground(true);
				stopSelf(startId);
			}
		}.execute();
		return Service.START_NOT_STICKY;
	}
}
