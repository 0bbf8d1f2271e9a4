package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593011TrackInfoErrorRunnable
  implements Runnable
{
  final Audio593011 this$0;

  Audio593011TrackInfoErrorRunnable(Audio593011 paramAudio593011)
  {
    this.this$0 = paramAudio593011;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is closed, then a long toast is shown; duration 1 is LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, com.briritra.sanfara.R.string.unable_to_get_track_info, 1).show();
  }
}
