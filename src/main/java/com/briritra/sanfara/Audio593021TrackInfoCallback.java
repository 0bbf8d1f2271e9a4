package com.briritra.sanfara;

final class Audio593021TrackInfoCallback implements TrackInfoCallback {

    final Audio593021 this$0;

    final AudioItem val$audioItem;

    Audio593021TrackInfoCallback(Audio593021 audio593021, AudioItem audioItem) {
        this.this$0 = audio593021;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 opens only after every field and showingTrackInfo
        // are set.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
