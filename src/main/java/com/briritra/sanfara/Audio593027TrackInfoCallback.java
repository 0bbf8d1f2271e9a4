/*
 * Receives the result of a track-info lookup for one item and fills the outer screen's info fields
 * before showing dialog 2, as Audio593027ShowTrackInfoRunnable does, except that artist, album and
 * year may come from the result.
 */
package com.briritra.sanfara;

final class Audio593027TrackInfoCallback implements TrackInfoCallback {

    final Audio593027 outer;
    final AudioItem item;

    Audio593027TrackInfoCallback(final Audio593027 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Removes dialog 3 and shows dialog 2. A null trackInfo leaves artist, album and year empty,
     * and the Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so the flag is already true when dialog 2 is
        // created.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
