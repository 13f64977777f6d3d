package com.mivorio.dev695794.app748930;

import android.os.AsyncTask;

/** A look-up of a track's information in the background, from P (an address or a file). */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, PlaylistResult> {
}
