/*
 * Tag lookup callback for one Audio593025 item; it turns the result into the dialog's fields.
 */
package com.briritra.sanfara;

final class Audio593025TrackInfoCallback implements TrackInfoCallback {
    final Audio593025 audio;
    final AudioItem item;

    Audio593025TrackInfoCallback(Audio593025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Removes dialog 3 and fills the track info fields before showing dialog 2. A null info leaves
     * artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.audio.trackInfoShoutcast = "";
        // The description always comes from the item, never from info.
        this.audio.trackInfoDescription = this.item.description;
        // The flag is set before showDialog. This callback neither resets the scroll position nor
        // releases a task reference.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
    }
}
