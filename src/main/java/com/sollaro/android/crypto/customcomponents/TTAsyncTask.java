package com.sollaro.android.crypto.customcomponents;

import android.os.AsyncTask;

/**
 * AsyncTask that can run beside other tasks instead of waiting in the serial queue that
 * execute() uses.
 */
public abstract class TTAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final void executeParallel(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
