/*
 * Runnable that fills and opens the Audio593025 track info dialog from the captured item.
 */
package com.briritra.sanfara;

// Shows the track info dialog without fetched details.
final class Audio593025ShowTrackInfoRunnable implements Runnable {
    final Audio593025 audio;
    final AudioItem item;

    Audio593025ShowTrackInfoRunnable(Audio593025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Sets the same fields as Audio593025TrackInfoCallback, but artist, album and year are always
     * empty.
     */
    @Override
    public final void run() {
        // The dialog ids come from TrackInfoActivity, the same constants the callback uses, so
        // both paths close and open the same dialogs.
        this.audio.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // No scroll reset happens here.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
    }
}
