package com.nordeto.jayztopofsong;

import android.widget.Toast;

final class Audio471013Closure19
  implements Runnable
{
  final Audio471013 activity;

  Audio471013Closure19(Audio471013 paramAudio471013)
  {
    this.activity = paramAudio471013;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
