/*
 * Holds one URI's cache record as a serializable object with public, mutable fields.
 */
package com.briritra.sanfara;

import java.io.Serializable;

/**
 * What the cache knows about one URI: its state, whether its file is cached, the path of that
 * file and the playback position kept for it.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * empty() always returns this one shared instance, so writing its fields changes what every
	 * later empty() caller sees.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean cached;
	public String fileName;
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
