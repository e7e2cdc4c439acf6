package com.nordeto.jayztopofsong;

import android.os.AsyncTask;

// A background task that gets what is known of a track for the track info dialog.
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
