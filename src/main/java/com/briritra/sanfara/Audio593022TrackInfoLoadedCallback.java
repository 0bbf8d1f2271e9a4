/*
 * Takes a finished tag lookup for one item, fills the Audio593022 screen's track info fields and
 * opens DIALOG_TRACK_INFO.
 */
package com.briritra.sanfara;

final class Audio593022TrackInfoLoadedCallback implements TrackInfoCallback {		
	final Audio593022 audio;
	final AudioItem item;
	
	Audio593022TrackInfoLoadedCallback(Audio593022 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {	
		audio.removeDialog(Audio593022.DIALOG_GETTING_TRACK_INFO);		
		// The finished task is released right after the getting-info dialog is removed.
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty strings rather than null for artist,
		// album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";				
		audio.trackInfoDescription = item.description;
		// The scroll resets to 0, so the dialog starts at the top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;			
		// The pending item is cleared after the fields are filled, unlike ShowBasicTrackInfoTask.
		audio.pendingTrackItem = null;			
		audio.showDialog(Audio593022.DIALOG_TRACK_INFO);
	}
}
