package com.briritra.sanfara;

final class Audio593011TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio593011 this$0;
  final AudioItem val$item;

  Audio593011TrackInfoCallback(Audio593011 paramAudio593011, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio593011;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dropped before dialog 2 is shown for the same item.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null info, artist, album and year are blanked so that values from an earlier item do
    // not show.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on every path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog(2).
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
