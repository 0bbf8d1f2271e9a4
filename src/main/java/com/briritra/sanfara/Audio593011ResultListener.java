/*
 * Binds one AudioItem to an Audio593011 screen for a stream lookup. A result goes with the item to
 * showTrackInfo, and an error with either status-page code stores the uri in the owner's
 * lastBadHtml.
 */
package com.briritra.sanfara;

final class Audio593011ResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio593011 owner;
  final AudioItem item;

  Audio593011ResultListener(Audio593011 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // The stream result is forwarded together with the item captured when this listener was
    // created.
    this.owner.showTrackInfo(this.item, info, null);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the text. All other status codes are ignored.
    if ((code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) || (code == StreamInfoTask.ERROR_NO_STATUS_PAGE)) {
      this.owner.lastBadHtml = uri;
    }
  }
}
