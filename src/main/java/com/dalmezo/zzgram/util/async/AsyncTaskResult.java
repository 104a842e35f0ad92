/*
 * Carries either a successful value or an exception out of a background task, so onPostExecute can
 * branch on isException instead of catching. The task reference is set only by the two-argument
 * constructor and is null otherwise.
 */
package com.dalmezo.zzgram.util.async;

import android.os.AsyncTask;

public class AsyncTaskResult<T> {
    private T result;
    private Exception error;
    private AsyncTask task;

    public T getResult() {
        return this.result;
    }

    public Exception getError() {
        return this.error;
    }

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(T result, AsyncTask task) {
        this.result = result;
        this.task = task;
    }


    public AsyncTaskResult(Exception error) {
        this.error = error;
    }

    public boolean isException() {
        return this.error != null;
    }

    public AsyncTask<Void, Void, AsyncTaskResult<T>> getTask() {
        return this.task;
    }
}
