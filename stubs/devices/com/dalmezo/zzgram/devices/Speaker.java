package com.dalmezo.zzgram.devices;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the phone's speaker (a device): a MediaPlayer that takes a file's duration from its
 * WAV header and completes after it on the phone's clock. A source that isn't a readable WAV lasts
 * 0 ms.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {

    @Override
    public void setDataSource(DataSource dataSource) throws IOException {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        addMediaInfo(dataSource, new MediaInfo(wavDuration(source.replaceFirst("^file://", "")), 0));
        super.setDataSource(dataSource);
    }

    /** Duration in ms: the data chunk's size over the byte rate of the fmt chunk. */
    static int wavDuration(String path) {
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
                return 0;
            }
            long byteRate = littleEndian(header, 28);
            long pos = 12;
            while (pos + 8 <= wav.length()) {
                byte[] chunk = new byte[8];
                wav.seek(pos);
                wav.readFully(chunk);
                long size = littleEndian(chunk, 4);
                if (new String(chunk, 0, 4, "US-ASCII").equals("data")) {
                    return byteRate == 0 ? 0 : (int) (size * 1000 / byteRate);
                }
                pos += 8 + size;
            }
        } catch (Exception e) {
            // not a readable WAV
        }
        return 0;
    }

    private static long littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL) | (bytes[at + 1] & 0xFFL) << 8 | (bytes[at + 2] & 0xFFL) << 16
                | (bytes[at + 3] & 0xFFL) << 24;
    }
}
