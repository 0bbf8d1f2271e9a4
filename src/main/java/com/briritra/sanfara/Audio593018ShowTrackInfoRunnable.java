/*
 * Opens DIALOG_TRACK_INFO on an Audio593018 screen after closing DIALOG_GETTING_TRACK_INFO, with
 * no lookup result involved.
 */
package com.briritra.sanfara;

/**
 * Shows track info using only the item's own title and description.
 */
final class Audio593018ShowTrackInfoRunnable implements Runnable
{
	final Audio593018  owner;
	final AudioItem  item;

	Audio593018ShowTrackInfoRunnable(Audio593018 player, AudioItem item) {
	    owner = player;
	    this.item = item;
	}

	@Override
	public  final void  run() {
	    	owner.removeDialog(Audio593018.DIALOG_GETTING_TRACK_INFO);
	    	// Both pending references are dropped before any field is set.
	    	owner.infoTask = null;
	    	owner.pendingItem = null;
	    	owner.trackInfoTitle = item.title;
	    	// Blanked so values from an earlier track don't show.
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;
	    	// The scroll starts at the top.
	    	owner.trackInfoScrollY = 0;
	    	owner.showingTrackInfo = true;
	    	owner.showDialog(Audio593018.DIALOG_TRACK_INFO);
	}
}
