/*
 * Checks the start screen. The first launch shows a licence dialog over the splash logos that
 * cannot be cancelled. Agreeing opens the gallery with one unpacked sample item. A later launch
 * skips the licence and moves from the splash to the gallery between 1400 and 1500 ms in.
 */
package com.dalmezo.zzgram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dalmezo.zzgram.FreshProcess;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.start.Phone;
import com.dalmezo.zzgram.util.data.GalleryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    @Test
    public void firstRunShowsLicenceThatCantBeCancelled() {
        Phone phone = FreshProcess.launch();

        AlertDialog licence = (AlertDialog) phone.dialog();
        assertEquals(phone.top().getString(R.string.licenceTitle), shadowOf(licence).getTitle().toString());
        assertFalse(shadowOf(licence).isCancelable());
        assertNotNull(phone.top().findViewById(R.id.splashLogo));
        assertNotNull(phone.top().findViewById(R.id.dalmezoLogo));
    }

    @Test
    public void agreeOpensGalleryWithUnpackedSample() {
        Phone phone = FreshProcess.agreed();
        phone.act("wait 500");

        assertTrue(phone.top() instanceof ListActivity);
        assertEquals(1, GalleryManager.count());
        // Gallery entry 1 converts to the id 1400000000000, the folder name other tests use for
        // the sample.
        assertEquals("1400000000000", GalleryManager.convertId(1));
    }

    @Test
    public void laterStartOpensGalleryAfterSplash() {
        // The first run accepts the licence, so the second launch finds it already accepted.
        FreshProcess.agreed();
        Phone later = FreshProcess.launch();

        // Either no dialog was made or it is not showing.
        assertTrue(later.dialog() == null || !later.dialog().isShowing());
        later.act("wait 1400");
        assertTrue(later.top() instanceof RootActivity);
        later.act("wait 100");
        assertTrue(later.top() instanceof ListActivity);
    }
}
