/*
 * Copies three tags out of a MediaMetadataRetriever once, at construction, and keeps no reference
 * to the retriever.
 */
package com.briritra.sanfara;

import android.media.MediaMetadataRetriever;

/** The tags embedded in a track file or asset; a tag the track lacks is "". */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set, since each tag is extracted here.
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
