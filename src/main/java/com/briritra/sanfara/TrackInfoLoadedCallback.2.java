package com.briritra.sanfara;

final class TrackInfoLoadedCallback implements TrackInfoCallback {		
	final Audio593022 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio593022 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {	
		// 3: Shoutcast request progress dialog
		audio.removeDialog(3);		
		audio.clearTrackInfo();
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
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;			
		// Prepared after the fields are filled, unlike ShowBasicTrackInfoTask.
		audio.prepareTrackInfoDialog();			
		// 2: track info dialog
		audio.showDialog(2);
	}
}
