/*
 * Declares the callback through which a bound service reports each cache item's new state, by key.
 */
package com.briritra.sanfara;

/**
 * A service that screens hold while bound to it. Its StatusListener hears of every change to a
 * cache item, with the item's state.
 */
public interface ServiceHolder {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
