/*
 * Base class for both recorders, holding the output path, the time limit in milliseconds, the
 * stopped flag and the callback. The public startRecording and stopRecording delegate to the
 * subclass hooks, and stopRecording reports outputFilePath to onSuccessRecorded after the subclass
 * has stopped.
 */
package com.dalmezo.zzgram.util.audio;

/**
 * 음성 녹음을 위한 Class
 */

abstract public class RecorderObject {

    protected String outputFilePath;
    protected int    audioMaxDuration;

    protected boolean stopped = true;

    protected RecordingCallback callback;

    protected abstract void startRecordingAudio() throws Exception;

    protected abstract void stopRecordingAudio();

    public RecorderObject(RecordingCallback callback,
                          String            outputPath,
                          int               maxDuration) {
        init(callback, outputPath, maxDuration);
    }

    private void init(final RecordingCallback callback,
                      final String            outputPath,
                      final int               maxDuration) {

        this.callback = callback;
        outputFilePath = outputPath;
        audioMaxDuration = maxDuration;
    }

    public void setContent(final String outputPath) {
        outputFilePath = outputPath;
    }

    public void startRecording() throws Exception {

        startRecordingAudio();
    }

    public void stopRecording() {

        stopRecordingAudio();
        // The callback runs on every stopRecording, including one triggered by the time limit, and
        // receives the path as it stands at that moment.
        if (callback != null) {
            callback.onSuccessRecorded(outputFilePath);
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
