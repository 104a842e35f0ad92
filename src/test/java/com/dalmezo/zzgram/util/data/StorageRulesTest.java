/*
 * Checks, under Robolectric, the rules the app's storage helpers keep: gallery items are counted
 * and numbered from one, most recently modified folder first, and folders without an image file
 * are left out; a temporary file needs more than ten bytes to count as readable; the current id
 * and each item's link are stored and read back; and the WAV header writer lays out 44
 * little-endian bytes. Before each test, freshStorage gives SysUtils the application context and
 * clears the static GalleryManager.workDir, so state set by one test does not carry into the next.
 */
package com.dalmezo.zzgram.util.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.audio.WavePcm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStorage() {
        SysUtils.initContext(context);
        GalleryManager.workDir = null;
    }

    /**
     * Builds a gallery item in the folder that getStoreLocation gives for id, and relies on that
     * call creating the folder. The folder holds a one-byte image file. Its modification time is
     * set last, because writing the file into the folder would change that time.
     */
    private File item(String id, long modified) throws Exception {
        File dir = new File(StorageManager.getStoreLocation(context, id));
        Files.write(new File(dir, StorageManager.IMAGE_FILE_NAME).toPath(), new byte[]{1});
        dir.setLastModified(modified);
        return dir;
    }

    @Test
    public void galleryIdsStartAtOneNewestFirstAndSkipEmptyFolders() throws Exception {
        // The second item is modified later (3000000 against 1000000), so it takes id 1. The third
        // folder gets no image file, so the count stays at 2.
        item("1400000000000", 1000000);
        item("1500000000000", 3000000);
        StorageManager.getStoreLocation(context, "1600000000000");

        assertEquals(2, GalleryManager.count());
        assertEquals("1500000000000", GalleryManager.convertId(1));
        assertEquals("1400000000000", GalleryManager.convertId(2));
        // Removing id 1 drops the newest item, which leaves one. Deleting the whole work folder
        // then leaves none.
        GalleryManager.removeItem(1);
        assertEquals(1, GalleryManager.count());
        StorageManager.deleteRecursive(new File(StorageManager.getWorkDirName(context)));
        assertEquals(0, GalleryManager.count());
    }

    @Test
    public void tmpFilesOfTenBytesOrLessAreNotReadable() {
        // "0123456789" is exactly ten bytes: the file exists but is not readable. Eleven bytes
        // make it readable.
        StorageManager.storeTmpFile(context, "sound.wav", "0123456789");
        assertTrue(StorageManager.existsTmpFile(context, "sound.wav"));
        assertFalse(StorageManager.readableTmpFile(context, "sound.wav"));
        StorageManager.storeTmpFile(context, "sound.wav", "0123456789A");
        assertTrue(StorageManager.readableTmpFile(context, "sound.wav"));

        StorageManager.storeCurrentID(context, "1400000000000");
        assertEquals("1400000000000", StorageManager.getCurrentID(context));
        // Once the current id is removed, reading it gives null rather than an old value.
        StorageManager.removeCurrentID(context);
        assertEquals(null, StorageManager.getCurrentID(context));
    }

    @Test
    public void itemLinksAreKeptPerItem() {
        // A link stored by id is read back through the folder path of the same id. It counts as
        // that item's LINK_FILE_NAME resource. With no video stored, getVideo gives null.
        StorageManager.storeLink(context, "1400000000000", "http://127.0.0.1/s/1");
        String dir = StorageManager.getStoreLocation(context, "1400000000000");
        assertEquals("http://127.0.0.1/s/1", StorageManager.getShareLink(dir));
        assertTrue(StorageManager.taskResourceExists(context, "1400000000000", StorageManager.LINK_FILE_NAME));
        assertEquals(null, StorageManager.getVideo(dir));
    }

    @Test
    public void wavHeaderIs44LittleEndianBytesFor8kMono16Bit() throws Exception {
        File wav = File.createTempFile("sound", ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // Worked case: 8000 samples a second, 16-bit mono, so 16000 data bytes is one second
            // and the byte rate is 8000 * 2 = 16000.
            WavePcm.WriteWavHeader(out, 8000, 16000);
        }
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, header.capacity());
        assertArrayEquals("RIFF".getBytes(), new byte[]{header.get(0), header.get(1), header.get(2), header.get(3)});
        // At offset 4 the RIFF size counts everything after its own 8 bytes: the remaining 36
        // header bytes plus the data.
        assertEquals(16000 + 36, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals(16000, header.getInt(40));
    }
}
