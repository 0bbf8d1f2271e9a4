/*
 * Error path for an Audio593018 lookup, run as a Runnable.
 */
package com.briritra.sanfara;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info couldn't be loaded.
 */
final class Audio593018TrackInfoErrorRunnable implements Runnable
{
final Audio593018  owner;

// This is called if track info can't be loaded.

    Audio593018TrackInfoErrorRunnable(Audio593018 player) {
    owner = player;
}

@Override
public  final void  run() {
owner.removeDialog(Audio593018.DIALOG_GETTING_TRACK_INFO);
// infoTask, pendingItem and the track info fields stay as they were.
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
