/*
 * Ends a failed lookup on an Audio593021 screen: DIALOG_GETTING_TRACK_INFO is removed and a long
 * toast with unable_to_get_track_info is shown.
 */
package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593021TrackInfoErrorRunnable implements Runnable {

    final Audio593021 owner;

    Audio593021TrackInfoErrorRunnable(Audio593021 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
        // No dialog is shown in this case.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
