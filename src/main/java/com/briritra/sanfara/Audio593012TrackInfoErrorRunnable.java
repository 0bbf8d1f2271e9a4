/*
 * Handles a failed track-info fetch by closing the owner's getting-info dialog and showing a long
 * toast saying the info could not be fetched.
 */
package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593012TrackInfoErrorRunnable implements Runnable {
	final Audio593012	owner;

	Audio593012TrackInfoErrorRunnable(final Audio593012 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
