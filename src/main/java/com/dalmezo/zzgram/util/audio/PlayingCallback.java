package com.dalmezo.zzgram.util.audio;

/**
 * 음성 및 김블 재생을 위한 Callback
 */
public interface PlayingCallback {

    /**
     * onStop runs after stop() or playback end; Player itself never calls onError.
     */
    public void onError(Exception e);
    public void onStop();
}
