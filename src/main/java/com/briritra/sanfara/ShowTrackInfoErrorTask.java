package com.briritra.sanfara;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows an error message.
 */
final class ShowTrackInfoErrorTask implements Runnable {
	final Audio593022 audio;
	
	ShowTrackInfoErrorTask(Audio593022 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio593022.DIALOG_GETTING_TRACK_INFO);
		// Creates a Toast and removes a dialog, so this must run on the UI thread.
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
