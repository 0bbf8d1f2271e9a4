/*
 * Shows the track-info dialog without looked-up metadata: it removes dialog 3, clears the owner's
 * pending task and item, takes title and description from the item, blanks the rest, scrolls to
 * the top and opens dialog 2.
 */
package com.briritra.sanfara;

final class Audio593015ShowTrackInfoRunnable implements Runnable {
	final Audio593015	owner;
	final AudioItem		item;

	Audio593015ShowTrackInfoRunnable(final Audio593015 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
