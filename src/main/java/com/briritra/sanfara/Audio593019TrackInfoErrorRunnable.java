package com.briritra.sanfara;

import android.widget.Toast;

final class Audio593019TrackInfoErrorRunnable
  implements Runnable
{
  final Audio593019 owner;

  Audio593019TrackInfoErrorRunnable(Audio593019 arg1)
  {
    owner = arg1;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 even though no info was obtained.
    owner.removeDialog(3);

    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
