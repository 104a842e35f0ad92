/*
 * Base callback for callers that handle only success and failure and ignore progress.
 */
package com.dalmezo.zzgram.util.async;

abstract public class NoProgressAsyncCallback<T> implements AsyncCallback<T>{
    @Override
    public void onProgress(int percentsDone) {
        // No progress
    }
}
