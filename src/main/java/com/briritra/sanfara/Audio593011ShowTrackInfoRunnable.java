package com.briritra.sanfara;

final class Audio593011ShowTrackInfoRunnable
  implements Runnable
{
  final Audio593011 this$0;
  final AudioItem val$item;

  Audio593011ShowTrackInfoRunnable(Audio593011 paramAudio593011, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio593011;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same outcome as the listener path with no fetched data. The title and description come from
    // the item, and all other fields are blank.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    // Fields are blanked so that values from a previously shown item do not remain.
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
