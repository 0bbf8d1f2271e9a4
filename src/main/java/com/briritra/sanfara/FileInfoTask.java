/*
 * Reads a track's tags off the UI thread with MediaMetadataRetriever and passes the resulting
 * TrackInfo to the callback on the UI thread. When the source can't be read, the callback gets
 * null.
 */
package com.briritra.sanfara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track by its uri: a local path, or an http(s) URL of a remote file. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http and https URIs go through the overload that takes request headers, here an
                // empty map; anything else is treated as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // TrackInfo is built while the retriever is still open, because release follows right
            // after in the finally block.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a file it can't open or read.
            return null;
        } finally {
            try {
                // Runs on every path, also after a failed setDataSource; an IOException from
                // release is only printed, so an already built result is still returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
