package com.brilenor.lawasklasikoffline.dangdut;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info for the track-info dialog, which the screen can cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
