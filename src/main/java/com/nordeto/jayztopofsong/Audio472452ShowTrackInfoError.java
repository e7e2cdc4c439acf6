/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.nordeto.jayztopofsong;

import android.widget.Toast;

final class Audio472452ShowTrackInfoError
  implements Runnable
{
  final Audio472452 activity;

  Audio472452ShowTrackInfoError(Audio472452 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
