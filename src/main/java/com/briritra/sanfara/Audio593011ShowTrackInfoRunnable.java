/*
 * Opens DIALOG_TRACK_INFO on an Audio593011 screen from the captured item alone, with no lookup
 * result.
 */
package com.briritra.sanfara;

final class Audio593011ShowTrackInfoRunnable
  implements Runnable
{
  final Audio593011 owner;
  final AudioItem item;

  Audio593011ShowTrackInfoRunnable(Audio593011 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same outcome as the listener path with no fetched data. The title and description come from
    // the item, and all other fields are blank.
    this.owner.removeDialog(Audio593011.DIALOG_LOAD_INFO);
    // Both lookup references are dropped first, so no pending task or item outlives this dialog.
    this.owner.infoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    // Fields are blanked so that values from a previously shown item do not remain.
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll position restarts at 0, so the dialog opens at the top.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio593011.DIALOG_TRACK_INFO);
  }
}
