/*
 * Drives the app's pages through Phone, using act commands such as "tap <id>", "back", "wait <ms>"
 * and "dialog positive/negative", then checks the page on top, dialogs, views and the screen text.
 * Each test gets its own Phone from FreshProcess.agreed, which clears the app's static fields
 * first. Settings can be stored through SettingsManager before a page opens so the page's reading
 * of them can be checked.
 */
package com.dalmezo.zzgram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dalmezo.zzgram.FreshProcess;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.start.Phone;
import com.dalmezo.zzgram.util.data.SettingsManager;
import com.dalmezo.zzgram.util.data.StorageManager;
import com.dalmezo.zzgram.util.face.ResizingSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each run starts behind the licence dialog, in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * JUnit builds a new instance for each test, so this initialiser runs FreshProcess.agreed once
     * per test.
     */
    private final Phone phone = FreshProcess.agreed();

    @Test
    public void tabsOpenPagesAndBackReturnsToGallery() {
        phone.act("tap nav_settings");
        assertTrue(phone.top() instanceof SettingsActivity);
        ImageView tab = phone.top().findViewById(R.id.nav_settings);
        // assertSame requires the tab to show the very bitmap object that getScaledResource
        // returns for the focused drawable, not merely an equal image.
        assertSame(ResizingSystem.getScaledResource(R.drawable.tab_settings_focused, phone.top()),
                ((BitmapDrawable) tab.getDrawable()).getBitmap());

        phone.act("tap nav_about");
        assertTrue(phone.top() instanceof AboutActivity);
        phone.act("tap nav_recorder");
        assertTrue(phone.top() instanceof RecorderActivity);
        phone.act("back");
        assertTrue(phone.top() instanceof ListActivity);
    }

    @Test
    public void galleryTutorialHidesOnTapAndNewOpensEmptyRecorder() {
        View tutorial = phone.top().findViewById(R.id.galleryTutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        phone.act("tap galleryTutorial");
        assertEquals(View.INVISIBLE, tutorial.getVisibility());

        // A leftover sound file is planted first so the test can see that opening a new item
        // removes it.
        StorageManager.storeTmpFile(phone.top(), "sound.wav", "left from an earlier recording");
        // Thumb 1 opens an empty recorder with play disabled, while other tests open the stored
        // sample at thumb 2.
        phone.act("tap thumbContainer 1");
        assertTrue(phone.top() instanceof RecorderActivity);
        assertTrue(!StorageManager.existsTmpFile(phone.top(), "sound.wav"));
        assertTrue(!phone.top().findViewById(R.id.playBtn).isEnabled());
    }

    @Test
    public void rateUsAsksWhenStartsCounterReadsZero() {
        // The counter is stored as 1 before a second launch, and 1500 ms into that launch the
        // rate-us dialog must be showing. FreshProcess.launch resets only the static fields it
        // names, so what SettingsManager stored stays in place.
        SettingsManager.setStartsCounter(1);
        Phone later = FreshProcess.launch();
        later.act("wait 1500");

        assertEquals(later.top().getString(R.string.rateUsTitle),
                shadowOf((AlertDialog) later.dialog()).getTitle().toString());
        // The negative button sends a VIEW intent for the app's market details and leaves no
        // dialog open.
        later.act("dialog negative");
        assertTrue(later.screen().contains("-- sent: android.intent.action.VIEW data=market://details?id=com.dalmezo.zzgram"));
        assertEquals(null, later.dialog());
    }

    @Test
    public void settingsShowsStoredModeAndStoresChange() {
        // The mode is stored before settings opens, so the checked radio button can only come from
        // storage.
        SettingsManager.setShareMode(SettingsManager.SHARE_VIDEO);
        phone.act("tap nav_settings");
        assertTrue(((RadioButton) phone.top().findViewById(R.id.shareVideoBtn)).isChecked());

        phone.act("tap shareLinkBtn");
        // Tapping the link option writes SHARE_LINK to SettingsManager at once, with no separate
        // save step.
        assertEquals(SettingsManager.SHARE_LINK, SettingsManager.getShareMode());
    }

    @Test
    public void aboutShowsVersionAndSendsRateSupportShare() {
        phone.act("tap nav_about");
        assertTrue(phone.screen().contains("txtVersion TextView \"Version 2.0.0\""));

        phone.act("tap lnkRate");
        phone.act("tap lnkSupport");
        phone.act("tap lnkShare");
        // The screen text is read once after all three taps and must hold the rate VIEW intent,
        // the support mail and the plain-text share.
        String screen = phone.screen();
        assertTrue(screen.contains("action.VIEW data=market://details?id=com.dalmezo.zzgram"));
        assertTrue(screen.contains("SEND type=message/rfc822") && screen.contains("EMAIL=support@zzgram.example"));
        assertTrue(screen.contains("SEND type=text/plain") && screen.contains("TEXT=https://zzgram.example/"));
    }
}
