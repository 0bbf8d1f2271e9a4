/*
 * Setters create the CacheItem for a URI on first use and then notify; getters fall back to
 * CacheItem.empty() for a null or unknown URI and never add entries. Files are deleted only
 * through setDownloaded, which reports to the delete listener.
 */
package com.briritra.sanfara;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one cache file: a CacheItem per URI. It is written to and read from that file in
 * the app's files folder by plain serialisation; the listeners are not written. Every change to
 * an item is reported to the status listener.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface DeleteListener {
		void onDeleted(String uri, String path, boolean ok);
	}

	/**
	 * After read() both listeners are null until the owner sets them again, so a deserialised map
	 * deletes and changes without reporting.
	 */
	transient DeleteListener deleteListener;
	transient ServiceHolder.StatusListener statusListener;
	/**
	 * ConcurrentHashMap rejects null keys, so the setters must not be given a null uri.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}

	void write(Context context, String filename) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
	}

	boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	CacheItem getItem(String uri) {
		CacheItem item = (uri != null ? items.get(uri) : null);
		// The fallback is not stored, so reading an unknown URI never creates an entry.
		return (item != null ? item : CacheItem.empty());
	}

	CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	String getPath(String uri) {
		return getItem(uri).fileName;
	}

	/**
	 * The app's own folder on external storage.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.briritra.sanfara/files/audio_cache").getPath();
	}

	/**
	 * The same URI always gets the same path, so its file is found again.
	 */
	String newLocalPath(String uri) {
		// For a uri ending in /ep1.mp3 the name is the hex of uri.hashCode(), an underscore and
		// ep1.mp3; without a slash lastIndexOf gives -1, so the whole uri is kept.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1)).getPath();
	}

	void setStatus(String uri, CacheItem.CacheState status) {
		item(uri).state = status;
		changed(uri);
	}

	/**
	 * An item that stops being cached gives up its file, if the file is still there.
	 */
	void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = item(uri);
		// Only an item that was cached and whose file still exists triggers deletion; the listener
		// hears whether delete() succeeded, and cached is cleared even when it did not.
		if (!downloaded && item.cached && item.fileName != null && new File(item.fileName).exists()) {
			boolean ok = new File(item.fileName).delete();
			if (deleteListener != null) deleteListener.onDeleted(uri, item.fileName, ok);
		}
		item.cached = downloaded;
		changed(uri);
	}

	void setPath(String uri, String path) {
		item(uri).fileName = path;
		changed(uri);
	}

	void setProgress(String uri, int progress) {
		item(uri).progress = progress;
		changed(uri);
	}

	/**
	 * The other cache's items replace this one's under the same URI.
	 */
	void merge(AudioCacheMap other) {
		// Listeners are not copied, and the CacheItem objects end up shared by both maps.
		items.putAll(other.items);
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		// Reports the state even when only the path, progress or cached flag changed.
		if (statusListener != null) statusListener.onStatusChanged(uri, items.get(uri).state);
	}
}
