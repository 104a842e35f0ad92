/*
 * Shares the sample item against AppServer, started per test on port 8765 with a given current
 * version and a temporary folder, then checks the intents in the screen text and the entries the
 * server leaves in its folder. The stored share mode picks the path: link, video, or ask with a
 * chooser dialog. Other tests cover a newer server version, an error report sent after a failed
 * upload, and no network. After each test, the server is stopped if the field still holds one.
 */
package com.dalmezo.zzgram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dalmezo.zzgram.FreshProcess;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.server.AppServer;
import com.dalmezo.zzgram.start.Phone;
import com.dalmezo.zzgram.util.data.SettingsManager;
import com.dalmezo.zzgram.util.data.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Sharing the bundled sample against the server replacement, started here on the app's port. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final File serverFolder = Files.createTempDirectory("server").toFile();
    private AppServer server;
    private Phone phone;

    /**
     * The constructor exists only to declare the checked exception that the createTempDirectory
     * field initialiser can throw, which Java requires of every constructor.
     */
    public ShareTest() throws Exception {
    }

    private void serve(String currentVersion) throws Exception {
        server = new AppServer(8765, currentVersion, serverFolder);
        server.start();
    }

    @After
    public void stopServer() {
        // Some tests stop the server themselves and null the field, and one never starts it.
        if (server != null) {
            server.stop();
        }
    }

    /** Behind the licence, the sample opened in the recorder, with that share mode stored. */
    private void openSample(int shareMode) {
        phone = FreshProcess.agreed();
        // The mode is stored after the licence is accepted but before the sample opens in the
        // recorder.
        SettingsManager.setShareMode(shareMode);
        phone.act("wait 500");
        phone.act("tap galleryTutorial");
        phone.act("tap thumbContainer 2");
        phone.act("wait 500");
    }

    private void share() {
        phone.act("tap shareBtn");
        phone.act("wait 1000");
    }

    private String title() {
        return shadowOf((AlertDialog) phone.dialog()).getTitle().toString();
    }

    private int tasks() {
        return serverFolder.list().length;
    }

    @Test
    public void linkModeOffersTheServersShareLink() throws Exception {
        serve("2.0.0");
        openSample(SettingsManager.SHARE_LINK);
        share();

        // The text share must carry a link on the test server under /s/.
        assertTrue(phone.screen().contains("SEND type=text/plain SUBJECT=Listen to my photo TEXT=http://127.0.0.1:8765/s/"));
    }

    @Test
    public void videoModeDownloadsTheMadeVideoAndReusesIt() throws Exception {
        serve("2.0.0");
        openSample(SettingsManager.SHARE_VIDEO);
        share();

        File video = new File(StorageManager.getStoreLocation(phone.top(), "1400000000000"), "ZZGram.mp4");
        byte[] head = Files.readAllBytes(video.toPath());
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this checks that a real video was
        // written.
        assertEquals("ftyp", new String(head, 4, 4));
        assertTrue(phone.screen().contains("SEND type=video/mp4 SUBJECT=Listen to my photo STREAM=file://" + video));

        // A second share sends the video again, while the server folder still has a single entry,
        // so the stored file is reused.
        share();
        assertTrue(phone.screen().contains("type=video/mp4"));
        assertEquals(1, tasks());
    }

    @Test
    public void askModeWaitsForAChoiceAndAlwaysStoresIt() throws Exception {
        serve("2.0.0");
        openSample(SettingsManager.NOTHING_SELECTED);
        share();
        AlertDialog ask = (AlertDialog) phone.dialog();
        assertEquals(phone.top().getString(R.string.share_type_select_title), title());
        // Both buttons stay disabled until a mode is picked.
        assertFalse(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(ask.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());

        phone.act("tap shareLinkBtn");
        // Even with the negative button, the picked link mode is stored and the link is shared.
        phone.act("dialog negative");
        assertEquals(SettingsManager.SHARE_LINK, SettingsManager.getShareMode());
        assertTrue(phone.screen().contains("TEXT=http://127.0.0.1:8765/s/"));
    }

    @Test
    public void askModeAsksAgainAfterAFailedVideo() throws Exception {
        serve("2.0.0");
        openSample(SettingsManager.NOTHING_SELECTED);
        share();
        phone.act("tap shareVideoBtn");
        // Stopping the server before confirming video makes the download fail, and after that
        // dialog is dismissed the next share shows the mode question again.
        server.stop();
        server = null;
        phone.act("dialog positive");
        phone.act("wait 1000");
        phone.act("dialog negative");

        share();
        assertEquals(phone.top().getString(R.string.share_type_select_title), title());
    }

    @Test
    public void galleryNamesTheServersNewerVersion() throws Exception {
        // A server reporting a version newer than the app's makes the gallery show the update
        // dialog naming it.
        serve("2.1.0");
        phone = FreshProcess.agreed();
        phone.act("wait 500");

        assertEquals(phone.top().getString(R.string.update_dialog_ritle), title());
        assertTrue(phone.screen().contains("Version 2.1.0 is out"));
    }

    @Test
    public void errorDialogsReportButtonPostsTheReport() throws Exception {
        // No server is running yet, so the upload fails with the error dialog. The server started
        // afterwards then receives one report when the positive button is pressed.
        openSample(SettingsManager.SHARE_LINK);
        share();
        assertEquals(phone.top().getString(R.string.errorDialogTitle), title());
        assertTrue(phone.screen().contains(phone.top().getString(R.string.errorUploadingImage)));

        serve("2.0.0");
        phone.act("dialog positive");
        phone.act("wait 1000");
        assertEquals(1, server.reports.size());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        serve("2.0.0");
        openSample(SettingsManager.SHARE_LINK);
        // With the network off, the app shows a warning and the server folder stays empty.
        phone.act("network off");
        share();

        assertEquals(phone.top().getString(R.string.warning_title), title());
        assertEquals(0, tasks());
    }
}
