package com.garnevia.laguadabandoffline;

import android.os.AsyncTask;

/**
 * A background fetch of one item's track info; the activity keeps the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
