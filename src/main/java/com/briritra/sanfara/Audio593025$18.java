package com.briritra.sanfara;

// Shows the track info dialog without fetched details.
final class Audio593025$18 implements Runnable {
    final Audio593025 audio;
    final AudioItem item;

    Audio593025$18(Audio593025 audioVar, AudioItem workingItem) {
        this.audio = audioVar;
        this.item = workingItem;
    }

    /**
     * Sets the same fields as Audio593025$17, but artist, album and year are always empty. Here
     * access$5500 runs before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio593025.access$5300(this.audio);
        Audio593025.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio593025.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
