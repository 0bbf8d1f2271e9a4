package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593021TrackInfoErrorRunnable implements Runnable {

    final Audio593021 this$0;

    Audio593021TrackInfoErrorRunnable(Audio593021 audio593021) {
        this.this$0 = audio593021;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; no dialog is shown in this case.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
