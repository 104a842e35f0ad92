/*
 * Single callback, invoked once a file copy task has finished.
 */
package com.dalmezo.zzgram.util.async;

public interface AsyncCopyCallback {
    void onComplete(String path);
}
