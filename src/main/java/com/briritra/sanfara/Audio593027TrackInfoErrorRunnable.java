/*
 * Reports a failed track-info lookup on the outer screen: closes dialog 3 and shows a long toast.
 */
package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593027TrackInfoErrorRunnable implements Runnable {
    final Audio593027 outer;

    Audio593027TrackInfoErrorRunnable(final Audio593027 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
