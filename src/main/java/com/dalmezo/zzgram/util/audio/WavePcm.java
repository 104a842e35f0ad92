/*
 * Writes and patches the 44-byte header of a mono 16-bit PCM WAV file. WriteWavHeader emits the
 * RIFF, fmt and data chunks for a data size known before the samples are written. UpdateWavHeader
 * instead rewrites the two size fields from the stream's current position once the samples are in.
 * Both encode numbers through getBinaryNumber.
 */
package com.dalmezo.zzgram.util.audio;

import com.dalmezo.zzgram.util.SysUtils;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class WavePcm {

    private static final int CHUNK0_SIZE = 8;
    private static final int WAVE_HEADER_SIZE = 44;

    public static void WriteWavHeader(FileOutputStream fos, int nSampleRate, int nPcmSize) throws Exception {

        short  NumChannels  = 1;
        short  BitsPerSample= 16;
        // Two bytes per frame: one channel times 16 / 8.
        short  nBlockAlign  = (short)(NumChannels * (BitsPerSample / 8));

        // WAVE Hdr 지정
        fos.write("RIFF".getBytes(), 0, 4);                                                     // "RIFF"
        // The RIFF size counts everything after its own 8-byte id and size field: for 16000 PCM
        // bytes it is 16000 + 44 - 8 = 16036.
        fos.write(getBinaryNumber(nPcmSize + WAVE_HEADER_SIZE - CHUNK0_SIZE), 0, 4);           // Total size : Wave Header Size + PCM Size - (RIFF + cChunkSize)
        fos.write("WAVE".getBytes(), 0, 4);                                                     // "WAVE"

        // FMT 지정
        fos.write("fmt ".getBytes(), 0, 4);                                                     // "fmt "
        fos.write(getBinaryNumber(16), 0, 4);                                                   // Subchunk1Size: 16 for PCM.
        fos.write(getBinaryNumber((short)1), 0, 2);                                              // AudioFormat, PCM=1
        fos.write(getBinaryNumber(NumChannels), 0, 2);                                    // Num of Channerl; Mono=1, Stereo=2, etc.
        fos.write(getBinaryNumber(nSampleRate), 0, 4);                                          // SampleRate
        fos.write(getBinaryNumber(nSampleRate * nBlockAlign), 0, 4);                            // nAvgBytesPerSec
        fos.write(getBinaryNumber(nBlockAlign), 0, 2);                                          // Block Align
        fos.write(getBinaryNumber(BitsPerSample), 0, 2);                                        // Bits Per Sample

        // DATA 지정
        fos.write("data".getBytes(), 0, 4);                                                     // "data"
        fos.write(getBinaryNumber(nPcmSize), 0, 4);                                             // Subchunk0Size = PCM Size
    }

    public static void UpdateWavHeader(FileOutputStream fos) throws Exception {

        FileChannel fc = fos.getChannel();
        // The current position is taken as the file length, so this must be called with the stream
        // at the end of the data.
        long filePos = fc.position();

        fc.position(4);
        fc.write(ByteBuffer.wrap(getBinaryNumber((int)filePos - CHUNK0_SIZE)));
        // Offset 40 is the data chunk's size field: 36 header bytes plus the 4-byte "data" id. For
        // a 16044-byte file it gets 16000, and offset 4 gets 16036.
        fc.position(40);
        fc.write(ByteBuffer.wrap(getBinaryNumber((int)filePos - WAVE_HEADER_SIZE)));
        fc.position(filePos);
    }

    /**
     * ByteBuffer writes big-endian by default; the bytes then pass through SysUtils.bytesReverse
     * before being returned.
     */
    private static byte[] getBinaryNumber(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(value);
        byte[] bytes = b.array();

        return SysUtils.bytesReverse(bytes);
    }

    private static byte[] getBinaryNumber(short value) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.putShort(value);
        byte[] bytes = b.array();

        return SysUtils.bytesReverse(bytes);
    }
}
