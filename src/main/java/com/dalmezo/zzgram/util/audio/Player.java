/*
 * Plays one audio source, either a file path or an app resource id, through a MediaPlayer that is
 * created on demand and released after each playback. play() and duration() both go through
 * openAudio, which rewinds a live player or else builds a new one and hooks its completion to
 * stopPlayingAudio. Stopping, natural completion and setContent all release the player, so the
 * next open reads the current source again. Stopping also fires the callback's onStop and clears
 * the playing flag.
 */
package com.dalmezo.zzgram.util.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * 음성 및 김블 재생을 위한 class
 */
public class Player {

    private Context  context;
    private MediaPlayer player;
    private Integer resourceID;
    private String inFilePath = null;
    private PlayingCallback playingCallback;

    private boolean  playng = false;

    public Player(Context ctx, int resourceId,
                  PlayingCallback callback) {
        init(ctx, null, callback);
        resourceID = resourceId;
    }

    public Player(Context ctx, String inPath,
                  PlayingCallback callback) {
        init(ctx, inPath, callback);
    }

    /**
     * Opens the source, creating the player if needed, and compares its length in milliseconds:
     * for a 2500 ms clip and requiredLength 3000 it returns false. The player stays open, so a
     * following play() reuses it.
     */
    public boolean duration(int requiredLength) throws IOException {
        openAudio();
        return player.getDuration() >= requiredLength;
    }

    private void destroyPlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    private void init(final Context    ctx,
                      final String     inPath,
                      final PlayingCallback callback) {

        context         = ctx;
        inFilePath      = inPath;
        playingCallback = callback;
    }

    private void openAudio() throws IOException, IllegalStateException {
        if (player != null) {
            // An existing player is rewound to 1 ms rather than rebuilt.
            player.seekTo(1);
        } else {
            // A file path, when set, takes priority over the resource id.
            if (inFilePath != null) {
                Uri uriToAudio = Uri.fromFile(new File(inFilePath));
                player = MediaPlayer.create(context, uriToAudio);
            } else {
                if (resourceID == null) {
                    throw new IOException("No resource");
                } else {
                    player = MediaPlayer.create(context, resourceID);
                }
            }
            // MediaPlayer.create gives null for a source it can't open or decode.
            if (player == null) {
                throw new IOException("Can't open audio");
            }

            player.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            stopPlayingAudio();
                        }
                    }
            );
        }
    }

    private void stopPlayingAudio() {
        if (player != null && player.isPlaying()) {

            player.stop();
            player.reset();
        }

        // Released even when not playing, so the next play() creates a new MediaPlayer.
        destroyPlayer();

        if (playingCallback != null) {
            playingCallback.onStop();
        }

        playng = false;
    }

    private void startPlayingAudio() throws IOException, IllegalStateException {

        openAudio();
        player.start();

        playng = true;
    }

    public boolean isPlayng() {
        return playng;
    }
    public void setContent(final String inPath) {

        inFilePath = inPath;
        // Dropping the player makes the next openAudio build one from the new path.
        destroyPlayer();
    }

    public void setContent(final int resourceId) {

        this.resourceID = resourceId;
        destroyPlayer();
    }

    public void stop() {

        stopPlayingAudio();
    }

    public void play() throws IOException, IllegalStateException {

        startPlayingAudio();
    }

}
