package com.briritra.sanfara;

final class Audio593021ShowTrackInfoRunnable implements Runnable {

    final Audio593021 this$0;

    final AudioItem val$audioItem;

    Audio593021ShowTrackInfoRunnable(Audio593021 audio593021, AudioItem audioItem) {
        this.this$0 = audio593021;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Same fields as the null trackInfo case in the callback: only title and description come
        // from the item, and the rest are blank.
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
