package com.briritra.sanfara;

final class Audio593011ResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio593011 this$0;
  final AudioItem val$item;

  Audio593011ResultListener(Audio593011 paramAudio593011, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio593011;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo paramTrackInfo2)
  {
    // The stream result is forwarded together with the item captured when this listener was
    // created.
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2, null);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text. All other status codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
