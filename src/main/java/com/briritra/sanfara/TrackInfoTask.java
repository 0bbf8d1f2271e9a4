package com.briritra.sanfara;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups, so a screen keeps whichever one runs in one field and
 * can cancel it. The result, or null, reaches the UI thread in onPostExecute; after cancel
 * nothing is delivered.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
