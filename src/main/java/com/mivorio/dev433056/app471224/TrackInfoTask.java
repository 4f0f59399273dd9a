/*
 * Adds a failure flag to AsyncTask: a subclass sets it while its background work runs, and
 * hasFailed reads it afterwards.
 */
package com.mivorio.dev433056.app471224;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Subclasses call their callback in onPostExecute, on the main
 * thread; a cancelled task calls nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Volatile so that a write made on the worker thread is seen when the flag is read on another
     * thread.
     */
    private volatile boolean failed;

    // Marks that reading the metadata threw.
    protected final void setFailed() {
        failed = true;
    }

    boolean hasFailed() {
        return failed;
    }
}
