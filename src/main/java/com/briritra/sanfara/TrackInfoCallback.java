/*
 * A single-method callback through which the track-info lookups hand their result back.
 */
package com.briritra.sanfara;

/** Receives the tags an AssetInfoTask or FileInfoTask read, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
