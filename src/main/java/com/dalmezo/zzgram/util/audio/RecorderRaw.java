/*
 * Records the microphone as 16-bit mono PCM at 8000 Hz with AudioRecord and saves it as a WAV
 * file. A writer thread reads samples into a memory buffer while isRecording is set. When
 * recording ends, the thread writes a WAV header and then the buffered bytes to outputFilePath. A
 * Handler stops the recording after audioMaxDuration milliseconds unless stopRecordingAudio
 * removes that task first.
 */
package com.dalmezo.zzgram.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * 음성 녹음을 위한 Class
 */

public class RecorderRaw extends RecorderObject {
    private static final int RECORDER_CHANNELS        = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING  = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_SAMPLERATE      = 8000;

    private Handler        handler;
    private Runnable       runnable;
    private AudioRecord    recorder;
    private Thread         recordingThread;

    /**
     * 2048 two-byte elements give AudioRecord a 4096-byte buffer, while each read pulls 2048
     * bytes.
     */
    private int            BufferElements2Rec = 2048;
    private int            BytesPerElement = 2;

    private volatile boolean isRecording = false;

    public RecorderRaw(RecordingCallback callback,
                      String            outputPath,
                      int               maxDuration) {
        super(callback, outputPath, maxDuration);
    }

    @Override
    protected void startRecordingAudio() {
        // A start while a recording is running is ignored.
        if (stopped) {
            stopped = false;

            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE,
                    RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING,
                    BufferElements2Rec * BytesPerElement);

            isRecording = true;

            recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToFile();
                }
            });

            // new Handler() binds to the calling thread's Looper, so startRecording must run on a
            // thread that has one; the time-out then runs on that same thread.
            handler  = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The time-out goes through stopRecording, so the callback also gets the path
                    // when the limit ends the recording.
                    stopped = true;
                    if (handler != null) {
                        stopRecording();
                    }
                }
            };
            handler.postDelayed(runnable, audioMaxDuration);

            recorder.startRecording();
            recordingThread.start();
        }
    }

    @Override
    protected void stopRecordingAudio() {
        stopped  = true;
        // A pending time-out of this recording must not stop the next one.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        handler  = null;
        runnable = null;
        System.gc();

        if (recorder != null) {
            // Clearing isRecording lets the writer thread leave its read loop and write the file;
            // the recorder is stopped once the file is written.
            isRecording = false;
            try {
                // join blocks the caller until the writer thread has written the whole file.
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            recorder.stop();
            recorder.release();

            recorder = null;
            recordingThread = null;

            System.gc();
        }
    }

    private void writeAudioDataToFile() {

        byte bData[] = new byte[BufferElements2Rec];
        int nCountSize = 0;
        int nBytesRead = 0;
        // At 16000 bytes per second (8000 samples of 2 bytes each), this 1 MiB buffer holds about
        // 65 seconds of audio.
        ByteBuffer memoryBuf =  ByteBuffer.allocate(1024 * 1024);

        while(isRecording) {
            nBytesRead = recorder.read(bData, 0, BufferElements2Rec);
            memoryBuf.put(bData, 0,  nBytesRead);
            nCountSize += nBytesRead;
        }

        // The copy loop writes in 4096-byte pieces and trims the last one: for 10240 recorded
        // bytes it writes 4096, then 4096, then 2048.
        int BytesPerElement2 = BufferElements2Rec * BytesPerElement;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(outputFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The header is written first with the final data size, so all samples are held in
            // memory until recording ends.
            WavePcm.WriteWavHeader(os, RECORDER_SAMPLERATE, nCountSize);
            bData = new byte[BytesPerElement2];
            int nReadSize;
            int nTotalBytes = 0;


            memoryBuf.rewind();

            while(nTotalBytes < nCountSize) {

                memoryBuf.get(bData, 0, BytesPerElement2);
                nReadSize = Math.min(BytesPerElement2, nCountSize - nTotalBytes);
                os.write(bData, 0, nReadSize);
                nTotalBytes += nReadSize;

            }
            os.flush();
            os.close();
            os = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
