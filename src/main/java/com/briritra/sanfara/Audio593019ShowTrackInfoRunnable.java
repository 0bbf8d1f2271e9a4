/*
 * Opens the Audio593019 track info dialog with no lookup data.
 */
package com.briritra.sanfara;

final class Audio593019ShowTrackInfoRunnable
  implements Runnable
{
  final Audio593019 owner;
  final AudioItem item;

  Audio593019ShowTrackInfoRunnable(Audio593019 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's own title and description, blanking every other track
    // info field.
    owner.removeDialog(3);
    // Both lookup references are cleared, so nothing from a pending request is kept.
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // The scroll starts at 0, so the dialog opens at the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;

    // Dialog 2 is shown only after every track info field has been set.
    owner.showDialog(2);
  }
}
