/*
 * Shows the track-info dialog for an item with no looked-up metadata: it closes the getting-info
 * dialog, fills the owner's fields with the item's title and description, blanks the rest and
 * opens the track-info dialog.
 */
package com.briritra.sanfara;

final class Audio593012ShowTrackInfoRunnable implements Runnable {
	final Audio593012	owner;
	final AudioItem		item;

	Audio593012ShowTrackInfoRunnable(final Audio593012 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
	}
}
