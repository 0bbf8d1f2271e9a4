/*
 * Takes a finished tag lookup for one item, fills the Audio593011 screen's track info fields from
 * it and opens DIALOG_TRACK_INFO.
 */
package com.briritra.sanfara;

final class Audio593011TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio593011 owner;
  final AudioItem item;

  Audio593011TrackInfoCallback(Audio593011 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is dropped before dialog 2 is shown for the same item.
    this.owner.removeDialog(Audio593011.DIALOG_LOAD_INFO);
    // The finished task is dropped, so the screen keeps no reference to it.
    this.owner.infoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // With null info, artist, album and year are blanked so that values from an earlier item do
    // not show.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on every path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // The flag is set before showDialog(2).
    this.owner.showingTrackInfo = true;
    // trackInfoItem is cleared only at the end here, while the runnable without a lookup clears it
    // at the start.
    this.owner.trackInfoItem = null;
    this.owner.showDialog(Audio593011.DIALOG_TRACK_INFO);
  }
}
