/*
 * A Runnable that closes the progress dialog, clears the pending task and track, and opens the
 * track info dialog. The dialog is filled only from the item's title and description, with the
 * other fields blank and the scroll reset to the top.
 */
package com.briritra.sanfara;

/**
 * Runnable responsible for showing the track info dialog without shoutcast info.
 */
final class ShowBasicTrackInfoTask implements Runnable {
	final Audio593022 audio;
	final AudioItem item;
	
	ShowBasicTrackInfoTask(Audio593022 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio593022.DIALOG_GETTING_TRACK_INFO);
		
		audio.pendingTask = null;
		audio.pendingTrackItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";				
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio593022.DIALOG_TRACK_INFO);
	}
	
}
