/*
 * Opens the track-info dialog for an item whose details were never fetched: it closes dialog 3,
 * drops the pending lookup and resets every info field before dialog 2 reads them.
 */
package com.briritra.sanfara;

final class Audio593027ShowTrackInfoRunnable implements Runnable {
    final Audio593027 outer;
    final AudioItem item;

    Audio593027ShowTrackInfoRunnable(final Audio593027 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Leaves the same state as a null trackInfo: only the title and description are filled before
     * dialog 2.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset starts again at 0 for each new showing.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
