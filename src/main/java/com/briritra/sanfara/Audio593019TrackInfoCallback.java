package com.briritra.sanfara;

final class Audio593019TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio593019 owner;
  final AudioItem val$item;

  Audio593019TrackInfoCallback(Audio593019 arg1, AudioItem paramAudioItem)
  {
    owner = arg1;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Closes dialog 3 before dialog 2 is shown at the end.
    owner.removeDialog(3);
    owner.trackInfoTask = null;

    owner.trackInfoTitle = val$item.title;
    String str;
    if (paramTrackInfo != null)
    {
      owner.trackInfoArtist = paramTrackInfo.artist;
      str = paramTrackInfo.album;
      owner.trackInfoAlbum = str;
      str = paramTrackInfo.year;
      owner.trackInfoYear = str;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared; this listener never supplies a value for it.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = val$item.description;

    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;

    owner.showDialog(2);
  }
}
