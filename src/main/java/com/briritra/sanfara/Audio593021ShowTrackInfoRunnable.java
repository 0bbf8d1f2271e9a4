/*
 * Opens DIALOG_TRACK_INFO on an Audio593021 screen from the captured item alone, after removing
 * DIALOG_GETTING_TRACK_INFO.
 */
package com.briritra.sanfara;

final class Audio593021ShowTrackInfoRunnable implements Runnable {

    final Audio593021 owner;

    final AudioItem audioItem;

    Audio593021ShowTrackInfoRunnable(Audio593021 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
        // Same fields as the null trackInfo case in the callback: only title and description come
        // from the item, and the rest are blank.
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // This runnable resets no scroll position and clears no task reference before showing the
        // dialog.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
    }
}
