/*
 * Shows looked-up metadata for one item: it closes the getting-info dialog, sets the owner's track
 * fields from the item and the metadata, then flags and opens the track-info dialog.
 */
package com.briritra.sanfara;

final class Audio593012TrackInfoCallback implements TrackInfoCallback {
	final Audio593012	owner;
	final AudioItem		item;

	Audio593012TrackInfoCallback(final Audio593012 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);

		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving an earlier track's
		// values on the owner.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
	}
}
