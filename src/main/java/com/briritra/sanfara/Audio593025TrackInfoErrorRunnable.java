/*
 * Removes the Audio593025 getting-info dialog and shows a long toast; no track info field changes.
 */
package com.briritra.sanfara;

import android.widget.Toast;

// Failure.
final class Audio593025TrackInfoErrorRunnable implements Runnable {
    final Audio593025 audio;

    Audio593025TrackInfoErrorRunnable(Audio593025 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(TrackInfoActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
