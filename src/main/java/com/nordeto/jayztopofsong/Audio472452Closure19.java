package com.nordeto.jayztopofsong;

import android.widget.Toast;

final class Audio472452Closure19
  implements Runnable
{
  final Audio472452 activity;

  Audio472452Closure19(Audio472452 paramAudio472452)
  {
    this.activity = paramAudio472452;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
