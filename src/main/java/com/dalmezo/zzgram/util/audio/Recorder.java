/*
 * Picks the recorder by platform level. HONEYCOMB_MR2 and later get the MediaRecorder-based
 * RecorderHigh, and earlier ones get RecorderRaw, which captures PCM and writes a WAV file; both
 * take the same arguments.
 */
package com.dalmezo.zzgram.util.audio;

import android.os.Build;

/**
 * 음성 녹음을 위한 Class
 */
public class Recorder {

    public static RecorderObject build(RecordingCallback callback,
                                       String            outputPath,
                                       int               maxDuration) {

        RecorderObject recorder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            recorder = new RecorderHigh(callback, outputPath, maxDuration);
        } else {
            recorder = new RecorderRaw(callback, outputPath, maxDuration);
        }

        return recorder;
    }
}
