/*
 * Error path for an Audio593019 lookup: it shows a long toast with unable_to_get_track_info.
 */
package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593019TrackInfoErrorRunnable
  implements Runnable
{
  final Audio593019 owner;

  Audio593019TrackInfoErrorRunnable(Audio593019 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 even though no info was obtained.
    owner.removeDialog(3);

    // No track info field or task reference changes.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
