package com.dalmezo.zzgram.devices;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalmezo.zzgram.util.audio.WavePcm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;

/**
 * Stand-in for the phone's microphone (a device): a MediaRecorder that writes to its output file a
 * silent WAV (8 kHz, 16-bit, mono) as long as the time that passed on the phone's clock between
 * start() and stop(), and tells the OnInfoListener MAX_DURATION_REACHED when setMaxDuration's time
 * has passed.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private static final int SAMPLE_RATE = 8000;

    @RealObject
    private MediaRecorder recorder;
    private long startedAt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            if (getInfoListener() != null) {
                getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        }
    };

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        if (getMaxDuration() > 0) {
            handler.postDelayed(maxDurationReached, getMaxDuration());
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        handler.removeCallbacks(maxDurationReached);
        long millis = SystemClock.uptimeMillis() - startedAt;
        if (getMaxDuration() > 0) {
            millis = Math.min(millis, getMaxDuration());
        }
        int pcmSize = (int) (millis * SAMPLE_RATE / 1000) * 2;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            WavePcm.WriteWavHeader(out, SAMPLE_RATE, pcmSize);
            out.write(new byte[pcmSize]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
