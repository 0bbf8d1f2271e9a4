/*
 * Fills the Audio593019 track info fields from a finished tag lookup for the captured item, then
 * shows dialog 2.
 */
package com.briritra.sanfara;

final class Audio593019TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio593019 owner;
  final AudioItem item;

  Audio593019TrackInfoCallback(Audio593019 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Closes dialog 3 before dialog 2 is shown at the end.
    owner.removeDialog(3);
    // The finished task is released.
    owner.trackInfoTask = null;

    owner.trackInfoTitle = item.title;
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared; this listener never supplies a value for it.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // trackInfoItem is cleared only after the fields and the flag are set.
    owner.trackInfoItem = null;

    owner.showDialog(2);
  }
}
