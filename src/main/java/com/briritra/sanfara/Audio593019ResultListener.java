/*
 * Carries one stream lookup's outcome back to an Audio593019 screen for the item it was built
 * with.
 */
package com.briritra.sanfara;

final class Audio593019ResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio593019 owner;
  final AudioItem item;

  Audio593019ResultListener(Audio593019 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only failure codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
    if ((code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) || (code == StreamInfoTask.ERROR_NO_STATUS_PAGE))
    {
      owner.lastBadHtml = uri;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // Passes along the item captured when this listener was created.
    owner.showTrackInfo(item, info);
  }
}
