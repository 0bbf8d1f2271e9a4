package com.briritra.sanfara;

final class Audio593019ResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio593019 owner;
  final AudioItem val$item;

  Audio593019ResultListener(Audio593019 arg1, AudioItem paramAudioItem)
  {
    owner = arg1;
    val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      owner.lastBadHtml = paramString;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo paramTrackInfo2)
  {
    // Passes along the item captured when this listener was created.
    owner.showTrackInfo(val$item, paramTrackInfo2);
  }
}
