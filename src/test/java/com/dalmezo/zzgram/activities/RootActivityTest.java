package com.dalmezo.zzgram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.TextView;

import com.dalmezo.zzgram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    @Test
    public void firstRunShowsLicenceThatCantBeCancelled() {
        RootActivity.started = false;
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();

        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(licence);
        assertEquals(root.getString(R.string.licenceTitle), shadowOf(licence).getTitle().toString());
        assertFalse(shadowOf(licence).isCancelable());
        assertNotNull(root.findViewById(R.id.splashLogo));
        assertNotNull(root.findViewById(R.id.dalmezoLogo));
    }
}
