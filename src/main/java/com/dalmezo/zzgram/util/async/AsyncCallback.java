/*
 * Callback contract for background work: final result, failure, or percentage progress.
 */
package com.dalmezo.zzgram.util.async;

public interface AsyncCallback<T> {
    void onSuccess(T result);
    void onError(Exception error);
    void onProgress(int percentsDone);
}
