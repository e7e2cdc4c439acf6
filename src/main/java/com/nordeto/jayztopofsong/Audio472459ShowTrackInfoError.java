/*
 * A Runnable that removes dialog 3 from an Audio472459 and shows a long toast with the
 * unable_to_get_track_info string; it holds only the activity.
 */
package com.nordeto.jayztopofsong;

import android.widget.Toast;

final class Audio472459ShowTrackInfoError implements Runnable {
    private final Audio472459 audio;

    Audio472459ShowTrackInfoError(Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // close the wait dialog and report the failure
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
