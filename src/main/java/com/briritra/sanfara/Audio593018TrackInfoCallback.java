/*
 * Turns a finished tag lookup for the captured item into the values that the Audio593018
 * DIALOG_TRACK_INFO shows.
 */
package com.briritra.sanfara;

/**
 * Fills the player's track info fields from the lookup result and shows dialog 2.
 */
final class Audio593018TrackInfoCallback implements TrackInfoCallback
{
	final Audio593018  owner;
	final AudioItem  item;
	
	Audio593018TrackInfoCallback(Audio593018 player, AudioItem item) {
        owner = player;
		this.item = item;
    }
	
	@Override
	public  final void  onTrackInfo(TrackInfo result) {
		owner.removeDialog(Audio593018.DIALOG_GETTING_TRACK_INFO);
		// The finished task is released right after the getting-info dialog is removed.
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks these fields so values from an earlier track don't remain.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll restarts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
        // pendingItem is cleared last, just before showDialog, while the runnable without a lookup
        // clears it first.
        owner.pendingItem = null;
		owner.showDialog(Audio593018.DIALOG_TRACK_INFO);
	}
}
