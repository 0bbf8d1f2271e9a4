/*
 * Ends a failed lookup on an Audio593011 screen by closing DIALOG_LOAD_INFO and showing a long
 * toast with unable_to_get_track_info.
 */
package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593011TrackInfoErrorRunnable
  implements Runnable
{
  final Audio593011 owner;

  Audio593011TrackInfoErrorRunnable(Audio593011 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is closed, then a long toast is shown.
    this.owner.removeDialog(Audio593011.DIALOG_LOAD_INFO);
    // infoTask and the track info fields keep their values.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
