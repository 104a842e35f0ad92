/*
 * Receives a recorder's results: a length check, the finished file path, and errors.
 */
package com.dalmezo.zzgram.util.audio;

/**
 * 음성 녹음을 위한 Callback
 */
public interface RecordingCallback {

    public boolean onLengthChecking(String recordedPath);
    public void onSuccessRecorded(String recordedPath);
    public void onError(Exception e);
}
