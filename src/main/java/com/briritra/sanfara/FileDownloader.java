/*
 * Runs downloads as threads kept in a map keyed by source URI. onStartCommand starts a Download or
 * sets the cancel flag of the running one. The thread then fetches the file and broadcasts
 * replies, all built by reply(). The map is shared between the service and the threads and is only
 * touched while holding its lock, while cancelled is a volatile flag the thread polls. When a
 * finishing thread leaves the map empty, it stops the service.
 */
package com.briritra.sanfara;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a URI to a file, each on its own thread. An intent without an action starts a
 * download, the CANCEL action stops the one for its FROM_URI. Replies are local broadcasts:
 * DOWNLOADING once the answer is accepted, PROGRESS per block read, then DOWNLOADED, CANCELLED or
 * ERROR. An answer of one of the unacceptable MIME types is an ERROR. A cancelled or failed
 * download leaves no file behind.
 */
public class FileDownloader extends Service {
	public static final String ACTION_CANCEL = "com.briritra.sanfara.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.briritra.sanfara.FileDownloader.broadcast.";

	/**
	 * Guarded by synchronizing on the map itself, both in onStartCommand and in each thread's
	 * finally block.
	 */
	private final Map<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
		synchronized (downloads) {
			if (intent.getAction() == null) {
				Download download = new Download(intent);
				// A second request for the same URI replaces the entry, so a CANCEL reaches only
				// the newest Download. The identity check in run keeps an older thread from
				// removing the newer entry.
				downloads.put(uri, download);
				download.start();
			} else if (ACTION_CANCEL.equals(intent.getAction())) {
				Download download = downloads.get(uri);
				if (download != null) download.cancelled = true;
			}
		}
		// START_NOT_STICKY: after the process is killed the service is not restarted with a null
		// intent, so intent is never null here.
		return Service.START_NOT_STICKY;
	}

	private class Download extends Thread {
		private final Intent request;
		private final String uri;
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			this.uri = request.getStringExtra(AudioCacheService.FROM_URI);
		}

		@Override
		public void run() {
			final File file = new File(request.getStringExtra(AudioCacheService.TO_PATH));
			try {
				// An existing file is downloaded again only when OVERWRITE says so.
				if (request.getBooleanExtra(AudioCacheService.OVERWRITE, false) || !file.exists()) fetch(file);
				if (cancelled) {
					file.delete();
					send(reply("CANCELLED"));
				} else {
					// Also sent when an existing file was kept; in that case no DOWNLOADING or
					// PROGRESS reply comes first.
					Intent i = reply("DOWNLOADED");
					i.putExtra(AudioCacheService.AUTOPLAY, request.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
					i.putExtra(AudioCacheService.AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT));
					send(i);
				}
			} catch (IOException e) {
				file.delete();
				Intent i = reply("ERROR");
				i.putExtra(AudioCacheService.ERROR_MESSAGE, e.getMessage());
				send(i);
			} finally {
				synchronized (downloads) {
					if (downloads.get(uri) == this) downloads.remove(uri);
					// Only the thread that leaves the map empty stops the service; others still
					// running keep it alive.
					if (downloads.isEmpty()) stopSelf();
				}
			}
		}

		private void fetch(File file) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try {
				// The header must be set before getContentType, because that call opens the
				// connection and request properties can no longer be changed afterwards.
				final String accept = request.getStringExtra("com.briritra.sanfara.extra.ACCEPT_HEADER");
				if (accept != null) connection.setRequestProperty("Accept", accept);
				final String contentType = connection.getContentType();
				// Keeps only the lower-cased type before any parameters, e.g. "Audio/MPEG;
				// charset=x" becomes "audio/mpeg". A missing header gives "", which is rejected
				// only if "" is in the list.
				final String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase());
				final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.briritra.sanfara.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(mimeType)) {
					// Thrown before the output file is opened, so the catch in run deletes the
					// target and sends ERROR with this message.
					throw new IOException(getString(R.string.unacceptable_mime_type, mimeType));
				}
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(file);
				try {
					// Sent only after both the response stream and the output file have opened.
					send(reply("DOWNLOADING"));
					// getContentLength is -1 when the server sends no length, and that -1 is
					// passed on as TOTAL_BYTES.
					final long total = connection.getContentLength();
					final byte[] buffer = new byte[8192];
					long bytes = 0;
					int n;
					// The cancel flag is checked before every read. Each read of up to 8192 bytes
					// sends one PROGRESS with the running total, e.g. 8192, then 16384.
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						bytes += n;
						Intent i = reply("PROGRESS");
						i.putExtra("com.briritra.sanfara.extra.PROGRESS_BYTES", bytes);
						i.putExtra("com.briritra.sanfara.extra.TOTAL_BYTES", total);
						send(i);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Every reply's action is the prefix plus the word, e.g. ending in ".PROGRESS", and
		 * carries the filename, URI and path so receivers can tell downloads apart.
		 */
		private Intent reply(String what) {
			Intent i = new Intent(BROADCAST + what);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
			i.putExtra(AudioCacheService.FROM_URI, uri);
			i.putExtra(AudioCacheService.TO_PATH, request.getStringExtra(AudioCacheService.TO_PATH));
			return i;
		}

		private void send(Intent i) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(i);
		}
	}
}
