/*
 * Records the microphone with MediaRecorder into a 3GP file with AMR narrowband audio at
 * outputFilePath. Each start builds and prepares a new recorder limited to audioMaxDuration
 * milliseconds. When the limit is reached, the info listener calls stopRecording, which stops and
 * releases the recorder and reports the path through the callback.
 */
package com.dalmezo.zzgram.util.audio;

import android.media.MediaRecorder;

/**
 * 음성 녹음을 위한 Class
 */

public class RecorderHigh extends RecorderObject {

    private MediaRecorder  recorder;

    public RecorderHigh(RecordingCallback callback,
                       String            outputPath,
                       int               maxDuration) {
        super(callback, outputPath, maxDuration);
    }

    @Override
    protected void startRecordingAudio() throws Exception {
        // Each start builds a fresh MediaRecorder; an exception from start() is printed and
        // rethrown, so the caller knows nothing is recorded.
        reInitRecorder();
        try {
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected void stopRecordingAudio() {

        if (recorder != null) {
            // If stop() throws, the catch returns at once, but finally still releases the recorder
            // and clears the field, so a later start begins from nothing.
            try {
                recorder.stop();
            } catch (Exception e) {
                return;
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    private void reInitRecorder() throws Exception {
        // A recorder left over from an earlier start is released first.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        recorder = new MediaRecorder();

        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {

                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: {
                        stopRecording();
                    } break;

                    default: break;
                }
            }
        });

        // MediaRecorder needs this order before start() is allowed: audio source, then output
        // format, then output file and encoder, then prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(outputFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setMaxDuration(audioMaxDuration);

        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
