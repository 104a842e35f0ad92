/*
 * Walks the recorder page through Phone commands: picking a generated 1600x1200 photo from the
 * gallery or the camera, recording and playing sound, saving, coming back, and opening and
 * deleting a stored item. Helpers build the photo, open a new item with it, and read only the
 * bounds of the image kept in the temporary folder. Each test starts from FreshProcess.agreed with
 * one sample item in the gallery, and relies on its waits to let loading, recording and playback
 * timers run.
 */
package com.dalmezo.zzgram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dalmezo.zzgram.FreshProcess;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.start.Phone;
import com.dalmezo.zzgram.util.data.GalleryManager;
import com.dalmezo.zzgram.util.data.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final Phone phone = FreshProcess.agreed();

    private File picture() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The photo is 1600x1200, large enough that the recorder must scale it down before
            // keeping it.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    /**
     * Hides the gallery tutorial, opens a new item, picks the photo through the given button, and
     * allows 500 ms for it to load.
     */
    private void newWithPhoto(String button) throws Exception {
        phone.act("tap galleryTutorial");
        phone.act("tap thumbContainer 1");
        phone.act("tap " + button);
        phone.act("photo " + picture());
        phone.act("wait 500");
    }

    private boolean enabled(int id) {
        return phone.top().findViewById(id).isEnabled();
    }

    private void assertPhotoAndSoundShown() {
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.imageContainer).getVisibility());
        assertTrue(enabled(R.id.playBtn));
    }

    private BitmapFactory.Options tmpImage() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(StorageManager.storeTmpBinary(phone.top()) + "/image.jpg", bounds);
        return bounds;
    }

    @Test
    public void galleryPhotoIsShownWidthFirstAndKeptAt720() throws Exception {
        newWithPhoto("galleryBtn");

        ImageView shown = phone.top().findViewById(R.id.imageContainer);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The shown bitmap matches the ImageView's layout size exactly and stays landscape like
        // its source.
        assertEquals(shown.getLayoutParams().width, bitmap.getWidth());
        assertEquals(shown.getLayoutParams().height, bitmap.getHeight());
        assertTrue(bitmap.getWidth() > bitmap.getHeight());
        // 1600x1200 is kept at width 720, and 1200×720/1600 gives the height of 540, keeping the
        // 4:3 ratio.
        assertEquals(720, tmpImage().outWidth);
        assertEquals(540, tmpImage().outHeight);
    }

    @Test
    public void cameraPhotoIsShownAndKept() throws Exception {
        newWithPhoto("takePhotoBtn");

        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.imageContainer).getVisibility());
        assertEquals(720, tmpImage().outWidth);
    }

    @Test
    public void recordPlayAndSaveMakeAGalleryItem() throws Exception {
        newWithPhoto("galleryBtn");
        phone.act("tap recordBtn");
        // While recording, both leaving for the gallery and picking another photo raise the
        // is-recording dialog, and each is answered with the positive button before the test goes
        // on.
        phone.act("tap nav_gallery");
        assertEquals(phone.top().getString(R.string.is_recording),
                shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
        phone.act("dialog positive");
        phone.act("tap imageContainer");
        phone.act("tap galleryBtn");
        assertEquals(phone.top().getString(R.string.is_recording),
                shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
        phone.act("dialog positive");
        phone.act("wait 3000");
        // This tap stops recording after the 3000 ms wait, which enables play.
        phone.act("tap recordBtn");
        assertTrue(enabled(R.id.playBtn));

        phone.act("tap playBtn");
        // Record stays disabled while sound plays. A second tap on play stops playback and
        // re-enables record. Playback left to run for 3100 ms, just past the recording, ends and
        // re-enables record as well.
        assertFalse(enabled(R.id.recordBtn));
        phone.act("wait 1000");
        phone.act("tap playBtn");
        assertTrue(enabled(R.id.recordBtn));
        phone.act("tap playBtn");
        phone.act("wait 3100");
        assertTrue(enabled(R.id.recordBtn));

        phone.act("tap saveBtn");
        phone.act("wait 500");
        phone.act("tap nav_gallery");
        assertTrue(phone.top() instanceof ListActivity);
        // The sample unpacked on first run plus the newly saved item make two entries.
        assertEquals(2, GalleryManager.count());
    }

    @Test
    public void recordingStopsAt15sAndShortOneIsDropped() throws Exception {
        newWithPhoto("galleryBtn");
        phone.act("tap recordBtn");
        phone.act("wait 15000");
        assertTrue(enabled(R.id.playBtn));
        // The file is a 44-byte WAV header plus 16 bytes per millisecond, so 15000 ms gives 240044
        // bytes.
        assertEquals(44 + 15000 * 16, new File(StorageManager.storeTmpBinary(phone.top()) + "/sound.wav").length());

        phone.act("tap recordBtn");
        phone.act("wait 300");
        phone.act("tap recordBtn");
        // A 300 ms recording is dropped: play stays disabled, and no sound file is left, not even
        // the earlier 15 s one.
        assertFalse(enabled(R.id.playBtn));
        assertFalse(StorageManager.existsTmpFile(phone.top(), "sound.wav"));
    }

    @Test
    public void comingBackRestoresPhotoAndSound() throws Exception {
        newWithPhoto("galleryBtn");
        phone.act("tap recordBtn");
        phone.act("wait 2000");
        phone.act("tap recordBtn");
        phone.act("tap nav_about");
        phone.act("tap nav_recorder");
        phone.act("wait 500");

        // After a trip to the about page and back, the photo and the sound from before must both
        // be shown again.
        assertPhotoAndSoundShown();
    }

    @Test
    public void itemOpensWithPhotoAndSoundAndLongPressDeletesIt() {
        phone.act("wait 500");
        phone.act("tap galleryTutorial");
        phone.act("tap thumbContainer 2");
        phone.act("wait 500");
        assertPhotoAndSoundShown();

        phone.act("back");
        phone.act("wait 500");
        phone.act("hold thumbContainer 2");
        // Tapping the header cancels the long-press state and hides delete. A second hold brings
        // delete back, and deleting the only item leaves the gallery empty.
        phone.act("tap headerContainer");
        assertEquals(View.INVISIBLE, phone.top().findViewById(R.id.deleteBtn).getVisibility());
        phone.act("hold thumbContainer 2");
        phone.act("tap deleteBtn");
        assertEquals(0, GalleryManager.count());
    }
}
