/*
 * Fills the Audio593021 track info fields from a finished tag lookup for the captured item, then
 * opens DIALOG_TRACK_INFO.
 */
package com.briritra.sanfara;

final class Audio593021TrackInfoCallback implements TrackInfoCallback {

    final Audio593021 owner;

    final AudioItem audioItem;

    Audio593021TrackInfoCallback(Audio593021 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 opens only after every field and showingTrackInfo
        // are set.
        this.owner.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast text is cleared whatever info holds, since nothing on this path supplies
        // it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // This callback resets no scroll position and releases no task.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
    }
}
