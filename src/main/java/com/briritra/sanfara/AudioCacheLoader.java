/*
 * Runs one load per start request: the file name comes from the start intent, AudioCacheMap.read
 * runs on an AsyncTask worker, and onPostExecute on the main thread registers the cache,
 * broadcasts and stops that start id.
 */
package com.briritra.sanfara;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file in the background. A cache read is registered under its file name with
 * AudioCacheService before LOADED is broadcast; a missing file gives FILE_NOT_FOUND, an unreadable
 * one ERROR. Each reply carries the file name and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
		new AsyncTask<Void, Void, String>() {
			// Set on the worker thread and read in onPostExecute, which runs after doInBackground,
			// so it stays null on any failure.
			private AudioCacheMap cache;

			@Override
			protected String doInBackground(Void... params) {
				try {
					cache = AudioCacheMap.read(AudioCacheLoader.this, filename);
					return "LOADED";
				} catch (FileNotFoundException e) {
					return "FILE_NOT_FOUND";
				} catch (IOException | ClassNotFoundException e) {
					return "ERROR";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Registration happens before the broadcast, so a receiver of LOADED can fetch the
				// cache by file name.
				if (cache != null) AudioCacheService.registerCache(filename, cache);
				Intent i = new Intent("com.briritra.sanfara.AudioCacheLoader.broadcast." + result);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(AudioCacheService.FILENAME, filename);
				i.putExtra(AudioCacheService.MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false));
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(i);
				// stopSelf(startId) stops the service only if no later start has arrived, so loads
				// of other files still finish.
				stopSelf(startId);
			}
		}.execute();
		return Service.START_NOT_STICKY;
	}
}
