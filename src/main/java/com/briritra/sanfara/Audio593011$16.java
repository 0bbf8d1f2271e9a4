package com.briritra.sanfara;

final class Audio593011$16
  implements TrackInfoFetcher.DialogListener
{
  final Audio593011 this$0;
  final AudioItem val$item;

  Audio593011$16(Audio593011 paramAudio593011, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio593011;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onPlaylistResult(TrackInfo2 paramTrackInfo2)
  {
    // The playlist result is forwarded together with the item captured when this listener was
    // created.
    Audio593011.access$3300(this.this$0, this.val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onStatusUpdate(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text. All other status codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
