/*
 * An Android screen where the user picks a photo from the camera or gallery, records a sound clip
 * of at most 15 seconds, plays it back, and then saves or shares the pair. The working files
 * "image.jpg" and "sound.wav" live in tmp storage through StorageManager. onStart decides whether
 * to clear them for a new item, copy a stored item into them by ID, or pick up files left from
 * before, and it does the loading in runnables posted with a delay on the photo holder view. The
 * flags recording, playing, recorded, imageSelected, imageChanged and intent are shared by the
 * click handlers and the audio and capture callbacks, and they decide which buttons
 * changePlayRecState, changeSaveShareState and setCurrentID enable. Save and share go to
 * TaskWorker, whose callback updates the current ID and then calls shareIt.
 */
package com.dalmezo.zzgram.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.async.AsyncBitmapTask;
import com.dalmezo.zzgram.util.async.AsyncCopyCallback;
import com.dalmezo.zzgram.util.async.AsyncTaskResult;
import com.dalmezo.zzgram.util.audio.Player;
import com.dalmezo.zzgram.util.audio.PlayingCallback;
import com.dalmezo.zzgram.util.audio.Recorder;
import com.dalmezo.zzgram.util.audio.RecorderObject;
import com.dalmezo.zzgram.util.audio.RecordingCallback;
import com.dalmezo.zzgram.util.data.ChangedCallback;
import com.dalmezo.zzgram.util.data.Logger;
import com.dalmezo.zzgram.util.data.ServerExchanger;
import com.dalmezo.zzgram.util.data.SettingsManager;
import com.dalmezo.zzgram.util.data.ShareData;
import com.dalmezo.zzgram.util.data.StorageManager;
import com.dalmezo.zzgram.util.data.TaskWorker;
import com.dalmezo.zzgram.util.errors.ErrorHandler;
import com.dalmezo.zzgram.util.face.Animations;
import com.dalmezo.zzgram.util.face.ImageButtonView;
import com.dalmezo.zzgram.util.face.ResizingSystem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity for creating new record
 */
public class RecorderActivity extends NavigationActivity {
    /**
     * Arrow way for animation
     */
    private static final int ARROW_WAY_LENGTH = 620;

    /**
     * Max stored image size
     */
    private static final int MAX_IMAGE_SIZE = 720;


    /**
     * Code for capture photo request
     */
    public static int CAMERA_CODE = 501;

    /**
     * Code for image from gallery request
     */
    public static int GALLERY_CODE = 502;

    /**
     * Max duration of recording in miliseconds
     */
    private int maxDuration = 15000;

    /**
     * Indicates recording state
     */
    private boolean recording = false;

    /**
     * Indicates recorded state - enables playbutton
     */
    private boolean recorded = false;

    /**
     * Indicates playng status
     */
    private boolean playing = false;

    /**
     * Indicates that image selected and container visible
     */
    private boolean imageSelected = false;

    /**
     * Indicates that on start we should not reload the image.
     */
    private boolean cached = false;

    /**
     * Indicates that image was changed and async capture task waiting complete. Prevents double capture when activity
     * restarts
     */
    private boolean imageChanged = false;

    /**
     * Indicates that we started activity for result. Prevents double capture when activity restarts
     */
    private boolean intent = false;

    /**
     * Current working ID
     */
    private String currentID = null;

    /**
     * Flag indicates that we should not hide the photo choose dialog.
     */
    private boolean doNotHideButtons = false;

    /**
     * Indicates that the video is being compiled for sharing, so the share method dialog is skipped afterwards
     */
    private boolean noAsk = false;

    /**
     * Set when the share button is pressed and cleared at the end of shareIt, so it is true while
     * a share request handed to TaskWorker has not yet come back through the callback.
     */
    private boolean sharing = false;

    /**
     * Recorder object
     */
    private RecorderObject recorder;

    /**
     * Main player taht plays sound
     */
    private Player mainPlayer;

    /**
     * Start sound player
     */
    private Player startSound;


    /**
     * Only sets the layout. Audio, settings, server setup and loading of the editor state happen
     * in onStart, so they run again each time the screen becomes visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_activity);

    }


    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.write("RecordActivity", "starts");

        if (!StorageManager.readableTmpFile(this, "sound.wav")) {
            StorageManager.readableTmpFile(this, "sound.wav");
        }

        // Builds new Player and recorder objects on every start, replacing the ones from the
        // previous start.
        prepareAudioSystem();

        SettingsManager.init(this);

        // The API server address comes from a string resource and is given to ServerExchanger
        // before any item is loaded or shared.
        ServerExchanger.init(getText(R.string.api_server_url).toString());


        String id = null;

        // The item ID comes from the "item_id" extra. A missing bundle, or an exception while
        // reading it, leaves id null, which leads to the persisted current ID being used below.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {
                id = b.getString("item_id");
            } catch (Exception e) {

            }
        }

        // If any of cached, intent or imageChanged is set, the editor keeps what it already shows.
        // intent is set by the photo buttons, the share calls and onActivityResult; imageChanged
        // is set by loads and captures. Either way the screen is not reset when it comes back from
        // another activity.
        if (cached || intent || imageChanged) {// If returned  from other activity or did not changed image - try to get image ID or load it

        } else {

            // "new" with no pending camera URI starts a fresh item: the tmp image and sound and
            // the persisted ID are removed. If a camera URI is still stored, "new" falls through
            // to the last branch and is loaded like any other ID.
            if (id != null && id.equals("new") && StorageManager.getTmpFile(this, "photoURI") == null) {
                if (id != null && id.equals("new")) {
                    StorageManager.removeTmpFile(this, "image.jpg");
                    StorageManager.removeTmpFile(this, "sound.wav");
                    StorageManager.removeCurrentID(this);
                }
            } else if (id == null) {
                // With no ID passed, the persisted current ID is used. Only when that is also
                // missing does the editor rebuild itself from whatever tmp files exist.
                id = StorageManager.getCurrentID(this);
                if (id == null) {
                    tryPickUpState();// We probably just created activity, so look at tmp files
                } else {
                    loadItemByID(id); // Load old item
                }

            } else {
                loadItemByID(id); // Load old item
            }
        }

        // The tutorial box is hidden on every start.
        findViewById(R.id.tutorialBox).setVisibility(View.INVISIBLE);

        // Cleared after use, so a later start that does not follow a return from another activity
        // reloads the state again.
        intent = false;
    }

    /**
     * Trying to load possible tmp files to editor mode. This handler starts when activity creating.
     */
    private void tryPickUpState() {
        // Called when no stored item is loaded. It restores button states from the tmp files at
        // once and leaves the image and sound processing to the delayed poll below.
        boolean imageExists = StorageManager.existsTmpFile(this, "image.jpg");
        boolean soundExists = StorageManager.existsTmpFile(this, "sound.wav");

        // With an image present, the camera/gallery buttons and the cover over the image are
        // hidden so that the photo shows.
        if (imageExists && !doNotHideButtons)
            pickButtons(View.INVISIBLE, true); // Hide the photo buttons when we have the image

        if (soundExists && StorageManager.readableTmpFile(this, "sound.wav")) {  // Sound is readable - enable playbutton
            findViewById(R.id.playBtn).setEnabled(true);
        }

        // Restores the persisted ID only when none is set yet, so an ID already chosen in this
        // instance is kept.
        if (currentID == null) {
            setCurrentID(StorageManager.getCurrentID(this)); // Lets check maybe we have a ID of ready work
        }

        // changeSaveShareState also needs imageSelected and recorded, so this enables the buttons
        // only once the image and sound have been processed.
        if (soundExists && imageExists) {
            changeSaveShareState(true); // If we have both files - enable share and save buttons
        }


        // Waits for any camera capture still pending, then shows the tmp image and checks the tmp
        // sound. It must run on the UI thread because it touches views, which posting through the
        // view ensures.
        class TmpFilesPoll implements Runnable {

            int iterator = 0;

            @Override
            public void run() {
                /**
                 * We do not know how image captured. Some devices set imageURI directly. If this occures we get image
                 * from it. On other devices we should wait while photoURI files ready to read.
                 */
                if (StorageManager.getTmpFile(RecorderActivity.this, "photoURI") != null) {
                    // The "photoURI" entry exists from the moment the camera is launched until
                    // onCaptured or a cancelled result removes it. The poll repeats every 100 ms
                    // until then.
                    iterator++;
                    findViewById(R.id.photoHolder).postDelayed(this, 100);

                } else {
                    boolean imageExists = StorageManager.existsTmpFile(RecorderActivity.this, "image.jpg");
                    boolean soundExists = StorageManager.existsTmpFile(RecorderActivity.this, "sound.wav");

                    // The tmp image is reloaded only when no capture or item load has set
                    // imageChanged. With the flag false, processCaptured is told not to save, so
                    // the tmp file is only displayed and not written again.
                    if (imageExists && !imageChanged) {

                        imageChanged = false;

                        processCaptured(
                                Uri.fromFile(
                                        new File(StorageManager.storeTmpBinary(RecorderActivity.this) +
                                                File.separator + "image.jpg")));
                    }

                    // setReadyToPlay keeps the sound only if it passes the player's duration
                    // check, and deletes it otherwise.
                    if (soundExists) {

                        setReadyToPlay();
                    }
                }
            }
        }

        // The first check runs 300 ms after the start and is posted on the photo holder, so it
        // runs on the UI thread after the layout is attached.
        findViewById(R.id.photoHolder).postDelayed(new TmpFilesPoll(), 300);

    }

    /**
     * Loads a stored item into the editor.
     *
     * @param id Id of item.
     */
    private void loadItemByID(String id) {
        //Copy the item files to tmp storage
        final String itemPath = StorageManager.getStoreLocation(this, id);

        // If the stored item has neither an image nor a sound, its work directory and persisted ID
        // are removed and the editor falls back to the tmp files.
        if (!StorageManager.taskResourceExists(this, id, "image.jpg") &&
                !StorageManager.taskResourceExists(this, id, "sound.wav")) {
            StorageManager.removeCurrentID(this);
            StorageManager.deleteRecursive(new File(StorageManager.getWorkDirName(this) + File.separator + id));
            tryPickUpState(); // Folder is empty, clear currentID directory and try to pick up state
        } else {

            // The ID is kept in the field, in TaskWorker and in persistent storage, so a restart
            // or TaskWorker finds the same item.
            setCurrentID(id);
            StorageManager.storeCurrentID(this, id);
            findViewById(R.id.actionHolder).setVisibility(View.INVISIBLE);
            changeSaveShareState(true);

            // imageChanged is set before processCaptured, so the stored image is decoded and saved
            // as tmp "image.jpg". The guard makes the load run only once, even if the runnable is
            // posted again before the flag is cleared.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (!imageChanged) {
                        imageChanged = true;
                        // The old tmp image is removed first, so a stored item without an image
                        // does not show the image from the previous work.
                        StorageManager.removeTmpFile(RecorderActivity.this, "image.jpg");
                        if (new File(itemPath + File.separator + "image.jpg").exists()) {
                            imageChanged = true;

                            processCaptured(Uri.fromFile(new File(itemPath + File.separator + "image.jpg")));
                        }
                        File sndFile = new File(itemPath + File.separator + "sound.wav");

                        // The old tmp sound is removed before the copy. The play state is
                        // refreshed only in the copy callback, after "sound.wav" has arrived in
                        // tmp storage.
                        StorageManager.removeTmpFile(RecorderActivity.this, "sound.wav");

                        if (sndFile.exists()) {
                            StorageManager.copyFileAsync(
                                    sndFile.getParent(),
                                    StorageManager.storeTmpBinary(RecorderActivity.this),
                                    sndFile.getName(),
                                    new AsyncCopyCallback() {
                                        @Override
                                        public void onComplete(String newName) {
                                            setReadyToPlay();
                                        }
                                    });
                        }
                    }
                }
            };


            // Posted with the same 300 ms delay as the tmp file poll, so the views exist when the
            // images are set.
            findViewById(R.id.photoHolder).postDelayed(r, 300);
        }

    }

    @Override
    protected int getPageID() {
        // Tells the navigation base class which navigation entry belongs to this screen.
        return R.id.nav_recorder;
    }

    /**
     * Resize and set scaling settings
     */
    @Override
    protected void resizeScreenItems() {
        setBackgroundResource(R.drawable.photo_bg, findViewById(R.id.photoBackground));

        scaleView(findViewById(R.id.photoHolder), NO_CHANGE, NO_CHANGE, NO_CHANGE, 130, NO_CHANGE, 510, NO_CHANGE);

        setWrappedResource((ImageView) findViewById(R.id.watermark), R.drawable.watermark);

        setWrappedResource((ImageView) findViewById(R.id.takePhotoBtn), R.drawable.recorder_camera);
        scaleView(findViewById(R.id.takePhotoBtn), NO_CHANGE, NO_CHANGE, 220, NO_CHANGE);

        setWrappedResource((ImageView) findViewById(R.id.galleryBtn), R.drawable.recorder_gallery);
        scaleView(findViewById(R.id.galleryBtn), 220, NO_CHANGE, NO_CHANGE, NO_CHANGE);


        scaleView(findViewById(R.id.recorderUnder), NO_CHANGE, 510);

        setSrcResource(R.drawable.timer_bg, (ImageView) (findViewById(R.id.timerBack)));
        setSrcResource(R.drawable.recorder_15seconds, (ImageView) (findViewById(R.id.timerNumeric)));
        scaleView(findViewById(R.id.timerBack), 890, 220, NO_CHANGE, NO_CHANGE, NO_CHANGE, 230, NO_CHANGE);
        scaleView(findViewById(R.id.timerNumeric), 670, 110, NO_CHANGE, NO_CHANGE, NO_CHANGE, 285, NO_CHANGE);

        setWrappedResource((ImageView) findViewById(R.id.arrow), R.drawable.line);
        scaleView(findViewById(R.id.arrow), NO_CHANGE, NO_CHANGE, 310, 230);

        setWrappedBackground(findViewById(R.id.recorderContainer), R.drawable.recorder_bg, NO_CHANGE, 510);

        setSrcResource(R.drawable.btn_rec_normal, (ImageView) findViewById(R.id.recordBtn));
        scaleView(findViewById(R.id.recordBtn), 221, 200, NO_CHANGE, NO_CHANGE, 341, 10, NO_CHANGE);
        ((ImageButtonView) findViewById(R.id.recordBtn)).setFreezed(true);


        setSrcResource(R.drawable.btn_play_disabled, (ImageView) findViewById(R.id.playBtn));
        scaleView(findViewById(R.id.playBtn), 221, 200, NO_CHANGE, NO_CHANGE, 113, 10, NO_CHANGE);
        // Play, save and share start disabled on every layout pass. changePlayRecState,
        // changeSaveShareState and setReadyToPlay enable them again once the files are valid.
        findViewById(R.id.playBtn).setEnabled(false);
        ((ImageButtonView) findViewById(R.id.playBtn)).setFreezed(true);

        setSrcResource(R.drawable.btn_save_disabled, (ImageView) findViewById(R.id.saveBtn));
        scaleView(findViewById(R.id.saveBtn), 221, 200, 113, NO_CHANGE, NO_CHANGE, 10, NO_CHANGE);
        findViewById(R.id.saveBtn).setEnabled(false);

        setSrcResource(R.drawable.btn_share_disabled, (ImageView) findViewById(R.id.shareBtn));
        scaleView(findViewById(R.id.shareBtn), 221, 200, 341, NO_CHANGE, NO_CHANGE, 10, NO_CHANGE);
        findViewById(R.id.shareBtn).setEnabled(false);

        // TaskWorker is static and shared, so the context, the progress message and the callback
        // are set again each time the layout is built. onChanged receives the ID TaskWorker
        // assigns, and onComplete calls shareIt whatever the success flag is.
        TaskWorker.setContext(this);
        TaskWorker.setDefProgressMessage(getString(R.string.convertingProgress));
        TaskWorker.setCallback(new ChangedCallback<String>() {
            @Override
            public void onChanged(String newID) {
                setCurrentID(newID);
            }

            @Override
            public void onComplete(boolean success) {
                shareIt();
            }
        });


        // After a relayout, the play and share state is restored if the current item has a
        // "share.lnk" resource or a sound was recorded in this instance.
        if (currentID != null && StorageManager.taskResourceExists(this, currentID, "share.lnk")) {
            changePlayRecState(true, false);
        } else if (recorded) {
            changePlayRecState(true, false);
        }
    }

    /**
     * Initialize input handlers
     */
    @Override
    protected void initHandlers() {

        //Starts image from gallery chooser dialog
        findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a photo while recording is blocked with an alert. Otherwise intent is
                // set so the onStart that follows the return keeps the editor state.
                if (recording) {
                    showNowRecordingAlert();
                } else {
                    intent = true;
                    EasyTracker.getInstance(RecorderActivity.this).send(
                            MapBuilder.createEvent(
                                    "Android.UI.Actions", "onClick",
                                    "PickGalleryBtn", null)
                                    .build()
                    );

                    selectFromGallery();
                }

            }
        });

        //Starts image capture dialog
        findViewById(R.id.takePhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    showNowRecordingAlert();
                } else {
                    intent = true;
                    EasyTracker.getInstance(RecorderActivity.this).send(
                            MapBuilder.createEvent(
                                    "Android.UI.Actions", "onClick",
                                    "PickCameraBtn", null)
                                    .build()
                    );

                    capturePhoto();
                }

            }
        });

        //Shows buttons holder when image is visible and user touches it
        findViewById(R.id.imageContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image brings back the photo buttons and the cover, except during
                // playback.
                if (!mainPlayer.isPlayng())
                    pickButtons(View.VISIBLE, true);
            }
        });


        // Tapping the cover hides the buttons and the cover again.
        findViewById(R.id.imageCover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickButtons(View.INVISIBLE, true);
            }
        });

        findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play toggling is ignored while recording, and playing chooses between stop and
                // start.
                if (!recording) {
                    if (playing) {
                        EasyTracker.getInstance(RecorderActivity.this).send(
                                MapBuilder.createEvent(
                                        "Android.UI.Actions", "onClick",
                                        "StopPlayingBtn", null)
                                        .build()
                        );
                        stopPlaying();
                    } else {
                        EasyTracker.getInstance(RecorderActivity.this).send(
                                MapBuilder.createEvent(
                                        "Android.UI.Actions", "onClick",
                                        "StartPlayingBtn", null)
                                        .build()
                        );
                        startPlaying();
                    }
                }
            }
        });

        // Start/stop recording
        findViewById(R.id.recordBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record toggling is ignored during playback. A new recording starts only when the
                // recorder reports it is stopped.
                if (!playing) {

                    if (recording) {
                        EasyTracker.getInstance(RecorderActivity.this).send(
                                MapBuilder.createEvent(
                                        "Android.UI.Actions", "onClick",
                                        "StopRecordingBtn", null)
                                        .build()
                        );

                        stopRecording();
                    } else {
                        if (recorder.isStopped()) {
                            EasyTracker.getInstance(RecorderActivity.this).send(
                                    MapBuilder.createEvent(
                                            "Android.UI.Actions", "onClick",
                                            "StartRecordingBtn", null)
                                            .build()
                            );
                            startRecording();
                        }
                    }
                }
            }
        });

        //Share and save buttons pass work to TaskWorker
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording && !playing) {
                    // The result comes back through the TaskWorker callback set in
                    // resizeScreenItems, which calls shareIt.
                    sharing = true;
                    // A video compile that failed left noAsk set; a new press asks again.
                    noAsk = false;
                    TaskWorker.onShareButtonPressed(currentID);

                }
            }
        });
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is ignored while recording or playing.
                if (!recording && !playing)
                    TaskWorker.saveIt(false);

            }
        });

    }

    /**
     * Alert message handler
     */
    private void showNowRecordingAlert() {
        // Shown when the camera or gallery is requested during a recording. OK only closes it.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getText(R.string.is_recording));
        ab.setMessage(getText(R.string.wait_recording));
        ab.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        ab.show();
    }

    /**
     * Stops current playing
     */
    private void stopPlaying() {
        // mainPlayer.stop is skipped when playing is already false, as it is when the player's own
        // onStop callback ends playback. The UI reset below runs in both cases.
        if (playing) {
            mainPlayer.stop();
            playing = false;
        }

        // Re-enables the record button and recomputes share and save.
        changePlayRecState(true, true);

        ((ImageButtonView) findViewById(R.id.playBtn)).freezeState(false);


        stopArrow();
    }

    /**
     * Starts current recorded sound playing
     */
    private void startPlaying() {
        // Does nothing if playback is already running. Recording is disabled for the duration
        // through changePlayRecState(false, true).
        if (!playing) {
            ((ImageButtonView) findViewById(R.id.playBtn)).freezeState(true);
            mainPlayer.setContent(StorageManager.storeTmpBinary(this) + File.separator + "sound.wav");
            playing = true;

            changePlayRecState(false, true);
            try {
                mainPlayer.play();
            } catch (Exception ex) {
                // A play failure is reported, but the playing flag stays set and the arrow still
                // starts; the user can stop with the play button.
                ErrorHandler.reportError(this, getText(R.string.errorCouldntPlaySound), ex);
            }
            startArrow();
        }
    }

    /**
     * Starts timer arrow moving
     */
    private void startArrow() {
        // The arrow covers the scaled length of ARROW_WAY_LENGTH in maxDuration (15000 ms), so its
        // path shows the full recording limit whether it is recording or playing.
        Animations.moveAnimation(findViewById(R.id.arrow), maxDuration, scaleLength(ARROW_WAY_LENGTH));
    }

    /**
     * Stops timer arrow moving
     */
    private void stopArrow() {
        findViewById(R.id.arrow).clearAnimation();
    }

    /**
     * Share method select
     */
    private void shareIt() {
        // With no saved share mode, the user is asked to choose one. A saved SHARE_LINK or any
        // other saved mode is applied at once through shareLink or shareVideo.
        if (SettingsManager.getShareMode() == SettingsManager.NOTHING_SELECTED) {

            // noAsk is set by shareVideo when it hands a compile to TaskWorker. If shareIt runs
            // while it is set, the dialog is skipped and shareVideo is tried again, and the flag
            // is cleared so this happens only once.
            if (noAsk) {
                noAsk = false;
                shareVideo();
            } else {
                final LinearLayout shareMethodView = (LinearLayout) getLayoutInflater().inflate(R.layout.share_method, null);

                // Button margins are scaled only on API levels above 10, while the text is scaled
                // on all levels.
                if (Build.VERSION.SDK_INT > 10) {
                    scaleView(shareMethodView.findViewById(R.id.shareVideoBtn), 60, NO_CHANGE, NO_CHANGE, NO_CHANGE);
                    scaleView(shareMethodView.findViewById(R.id.shareLinkBtn), 60, NO_CHANGE, NO_CHANGE, NO_CHANGE);
                }


                scaleText((TextView) shareMethodView.findViewById(R.id.shareVideoBtn), 55);
                scaleText((TextView) shareMethodView.findViewById(R.id.shareLinkBtn), 55);


                // The layout's own title is removed because the dialog sets its own title.
                shareMethodView.findViewById(R.id.shareTitle).setVisibility(View.INVISIBLE);
                shareMethodView.removeView(shareMethodView.findViewById(R.id.shareTitle));

                AlertDialog.Builder builder = new AlertDialog.Builder(RecorderActivity.this);
                builder.setTitle(getText(R.string.share_type_select_title))

                        .setView(shareMethodView)


                        .setPositiveButton(getText(R.string.one_time), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // "One time" applies the chosen method without storing it, so the
                                // dialog appears again on the next share. Without a checked button
                                // nothing is shared.
                                switch (((RadioGroup) shareMethodView.findViewById(R.id.shareModeSelector)).getCheckedRadioButtonId()) {
                                    case R.id.shareLinkBtn:
                                        shareLink();
                                        break;
                                    case R.id.shareVideoBtn:
                                        shareVideo();
                                        break;
                                }

                                dialog.cancel();
                                dialog.dismiss();
                            }
                        })


                        .setNegativeButton(getText(R.string.always), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                // "Always" stores the chosen mode in SettingsManager before
                                // sharing, so later calls take the direct branches at the top of
                                // shareIt.
                                switch (((RadioGroup) shareMethodView.findViewById(R.id.shareModeSelector)).getCheckedRadioButtonId()) {
                                    case R.id.shareLinkBtn:
                                        SettingsManager.setShareMode(SettingsManager.SHARE_LINK);
                                        shareLink();
                                        break;
                                    case R.id.shareVideoBtn:
                                        SettingsManager.setShareMode(SettingsManager.SHARE_VIDEO);
                                        shareVideo();
                                        break;
                                }


                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });


                // AlertDialog.BUTTON1 and BUTTON2 are the older names for the positive and
                // negative buttons.
                final AlertDialog shareDialog = builder.create();
                // Buttons stay disabled until a share method is selected
                shareDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON2).setEnabled(false);
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON1).setEnabled(false);
                    }
                });

                // The radio listener is attached after show, when the dialog's buttons exist,
                // because it enables them directly.
                shareDialog.show();

                ((RadioGroup) shareMethodView.findViewById(R.id.shareModeSelector)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        shareDialog.getButton(AlertDialog.BUTTON2).setEnabled(true);
                        shareDialog.getButton(AlertDialog.BUTTON1).setEnabled(true);
                    }
                });

            }
        } else if (SettingsManager.getShareMode() == SettingsManager.SHARE_LINK) {
            shareLink();
        } else {
            shareVideo();
        }

        // Reached as soon as the dialog is shown or the share is started, not when the user
        // finishes choosing.
        sharing = false;
    }

    /**
     * Shares link
     */
    private void shareLink() {
        // The link is read from the current item's store location. With no link, an error is
        // reported and nothing is shared.
        String lnk = StorageManager.getShareLink(StorageManager.getStoreLocation(this, currentID));
        if (lnk == null) {
            ErrorHandler.reportError(null, getText(R.string.errorEmptyLink), null);
        } else {
            // Set before the share chooser opens, so the onStart that follows the return keeps the
            // editor state.
            intent = true;
            ShareData.shareUrl(this, lnk, getText(R.string.share_link_description).toString());
        }

    }

    /**
     * Shares video
     */
    private void shareVideo() {
        // A compiled "ZZGram.mp4" in the item folder is shared directly. Otherwise a compile is
        // requested with the item's server link and remote ID, and noAsk is set so shareIt skips
        // the dialog when it runs again.
        if (StorageManager.taskResourceExists(this, currentID, "ZZGram.mp4")) {
            intent = true;
            ShareData.shareVideo(this, StorageManager.getStoreLocation(this, currentID)
                    + File.separator +
                    "ZZGram.mp4", getText(R.string.share_link_description).toString());
        } else {
            noAsk = true;
            TaskWorker.compileTask(StorageManager.getServerLink(
                    StorageManager.getStoreLocation(this, currentID)),
                    StorageManager.getRemoteId(this, currentID));
        }

    }


    /**
     * On activity result handler
     *
     * @param requestCode Request Code
     * @param resultCode  Result code
     * @param data        Returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // imageChanged is set before the capture starts, so processCaptured saves the picture into
        // tmp storage and the pending tryPickUpState poll does not start a second capture. A
        // successful pick clears the current ID because a new image makes the work new and
        // unsaved. An exception from the capture is shown as image not found.
        if (requestCode == CAMERA_CODE || requestCode == GALLERY_CODE) {
            imageChanged = true;
            try {
                onPhotoCaptured(resultCode, data);
                if (resultCode == RESULT_OK) {
                    clearCurrentID();
                }
            } catch (Exception e) {
                ErrorHandler.reportError(this, getText(R.string.errorImageNotFound), e);
            }
        }

        // Set for every request code, so any return keeps the current editor state in onStart.
        intent = true;
    }

    /**
     * Return max image size
     */
    private int getMaxImageSize() {
        // The image gets the smaller of the two sizes: screen height minus the scaled 740 and
        // screen width minus the scaled 40. For example, if scaleLength left values unchanged on a
        // 1080×1920 screen, that is min(1180, 1040) = 1040.
        return Math.min(ResizingSystem.getScreenHeight() - scaleLength(740), ResizingSystem.getScreenWidth() - scaleLength(40));
    }

    /**
     * Show/Hide two popup photo buttons
     */
    private void pickButtons(int visible, boolean cover) {
        // visible is applied to the action holder. cover decides whether the cover over the image
        // follows it.
        findViewById(R.id.actionHolder).setVisibility(visible);
        if (cover)
            findViewById(R.id.imageCover).setVisibility(visible);
    }

    private void prepareAudioSystem() {
        // The start sound player uses a raw resource and has empty callbacks.
        startSound = new Player(this, R.raw.start_sound, new PlayingCallback() {
            @Override
            public void onStop() {
            }

            @Override
            public void onError(Exception ex) {

            }
        });


        // onStop clears playing before calling stopPlaying, so the player is not stopped a second
        // time and only the UI and arrow are reset.
        mainPlayer = new Player(this, null, new PlayingCallback() {
            @Override
            public void onStop() {
                playing = false;

                stopPlaying();
            }

            @Override
            public void onError(Exception ex) {

            }
        });

        // When the recorder reports success, recording is cleared before stopRecording, so
        // recorder.stopRecording is not called again and only the UI reset and sound check run.
        // maxDuration is passed as the recording limit.
        recorder = Recorder.build(new RecordingCallback() {
            @Override
            public boolean onLengthChecking(String audioFile) {
                return false;
            }

            @Override
            public void onSuccessRecorded(String audioFile) {

                recording = false;
                stopRecording();
            }

            @Override
            public void onError(Exception ex) {

            }
        }, null, maxDuration);

    }


    /**
     * playState true toggles the record button; false toggles the play button, and only if a tmp
     * sound exists. Play is then forced off whenever the sound is missing or unreadable, and save
     * is disabled before changeSaveShareState may enable it.
     */
    private void changeBtnState(boolean state, boolean playState) {
        if (playState) {
            findViewById(R.id.recordBtn).setEnabled(state);
        } else {
            if (StorageManager.existsTmpFile(this, "sound.wav"))
                findViewById(R.id.playBtn).setEnabled(state);
        }

        if (StorageManager.existsTmpFile(this, "sound.wav") && StorageManager.readableTmpFile(this, "sound.wav")) {

        } else {
            findViewById(R.id.playBtn).setEnabled(false);
        }

        findViewById(R.id.saveBtn).setEnabled(false);

        if (imageSelected) {
            changeSaveShareState(true);
        }
    }


    /**
     * Starts recording
     */
    private void startRecording() {
        // Navigation away is blocked while recording. The old tmp sound and the current ID are
        // dropped, because a new recording makes the work new and unsaved.
        setNavigationPrevented(true, getText(R.string.wait_recording), getText(R.string.is_recording));
        StorageManager.removeTmpFile(RecorderActivity.this, "sound.wav");
        setCurrentID(null);
        // Disables play, save and share until the new sound is ready.
        changePlayRecState(false, false);
        StorageManager.removeCurrentID(this);

        // Guard against starting twice. The button is frozen while recording runs.
        if (!recording) {
            recording = true;

            ((ImageButtonView) findViewById(R.id.recordBtn)).freezeState(true);

            executeRecorder();
        }
    }

    /**
     * Catches exceptions from recording process
     */
    private void executeRecorder() {
        // If the recorder fails to start, the error is shown and stopRecording resets the UI.
        // recording is still true then, so the recorder is asked to stop as well.
        try {
            startRecorder();
        } catch (Exception e1) {
            ErrorHandler.reportError(this, getText(R.string.errorRecordingAudio), e1);
            stopRecording();
        }
    }

    /**
     * Initializes recorder and starts recording
     *
     * @throws Exception
     */
    private void startRecorder() throws Exception {
        // Always records into tmp "sound.wav", which setReadyToPlay, playback and
        // changeSaveShareState check later.
        recorder.setContent(StorageManager.storeTmpBinary(this) + File.separator + "sound.wav");
        recorder.startRecording();

        startArrow();
    }

    /**
     * Stops recording
     */
    private void stopRecording() {
        // Navigation is unblocked first, so the screen can be left even if stopping fails.
        setNavigationPrevented(false);

        if (recording) {
            recorder.stopRecording();
        }

        ((ImageButtonView) findViewById(R.id.recordBtn)).freezeState(false);

        // A new recording means the work is unsaved, so the ID is cleared here too.
        setCurrentID(null);
        StorageManager.removeCurrentID(this);

        // setReadyToPlay decides whether the new file is kept and whether play is enabled.
        setReadyToPlay();

        stopArrow();
    }

    /**
     * This method called when sound file recorded and entire ready for playing and all other needly objects is ready
     */
    private void setReadyToPlay() {
        // Also called after copies and polls, so it clears recording and disables save before it
        // checks the file.
        recording = false;
        findViewById(R.id.saveBtn).setEnabled(false);

        // A sound is kept only when mainPlayer.duration(500) returns true. Otherwise the tmp sound
        // is deleted and playback stays unavailable. Errors are shown and leave the state
        // unchanged.
        if (StorageManager.existsTmpFile(this, "sound.wav")) {

            mainPlayer.setContent(StorageManager.storeTmpBinary(this) +
                    File.separator + "sound.wav");
            try {
                if (mainPlayer.duration(500)) {
                    recorded = true;
                    changePlayRecState(true, false);
                } else {
                    StorageManager.removeTmpFile(this, "sound.wav");
                }

            } catch (Exception e) {
                ErrorHandler.reportError(this, getText(R.string.errorCouldntPlaySound), e);
            }
        }
    }

    /**
     * On activity stop handler, stops playing or recording before pausing
     */
    @Override
    protected void onStop() {
        // Playback and recording are ended when the screen is no longer visible, which also
        // unblocks navigation.
        super.onStop();
        if (playing) {
            stopPlaying();
        }

        if (recording) {
            stopRecording();
        }
    }

    /**
     * Removes both the persisted ID and the field, so the next onStart does not load the previous
     * item over a newly picked image.
     */
    private void clearCurrentID() {
        StorageManager.removeCurrentID(this);
        setCurrentID(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // TaskWorker is paused along with the activity, and the calling thread's priority is set
        // to display priority.
        TaskWorker.onPause();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes TaskWorker work that was paused in onPause.
        TaskWorker.onResume();
    }

    /**
     * The ID is mirrored to TaskWorker. Save is enabled only for unsaved work (no ID) that has
     * both a recorded sound and a changed image.
     */
    protected void setCurrentID(String currentIDValue) {
        currentID = currentIDValue;
        TaskWorker.setCurrentID(currentIDValue);

        if (currentID == null && recorded && imageChanged) {
            findViewById(R.id.saveBtn).setEnabled(true);
        } else {
            findViewById(R.id.saveBtn).setEnabled(false);
        }
    }


    /**
     * playState true sets the record button, as during playback; false sets the play button, which
     * also needs a recorded and readable sound. For example, startPlaying passes (false, true),
     * which disables record, share and save.
     */
    public void changePlayRecState(boolean state, boolean playState) {
        if (playState) {
            findViewById(R.id.recordBtn).setEnabled(state);
        } else {
            findViewById(R.id.playBtn).setEnabled(state && recorded && StorageManager.readableTmpFile(this, "sound.wav"));
        }

        changeSaveShareState(state);

    }


    /**
     * Both buttons are disabled first, so any failed condition leaves them off. Share needs a
     * shown image, a recorded, existing and readable sound and a readable image; save also needs
     * currentID null, meaning the work is not stored yet.
     */
    public void changeSaveShareState(boolean state) {
        findViewById(R.id.shareBtn).setEnabled(false);
        findViewById(R.id.saveBtn).setEnabled(false);
        if (state && imageSelected && recorded &&
                StorageManager.readableTmpFile(this, "image.jpg") && StorageManager.readableTmpFile(this, "sound.wav")
                && StorageManager.existsTmpFile(this, "sound.wav")) {
            findViewById(R.id.shareBtn).setEnabled(true);
            if (currentID == null)
                findViewById(R.id.saveBtn).setEnabled(true);
        }

    }

    /**
     * Runs camera intent and saves image
     */
    private void capturePhoto() {
        // The file name is "IMG_" plus the current time in yyyyMMdd_HHmmss form, inside the public
        // DCIM/Camera folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // The folder is created if missing, so the camera app has somewhere to write the output
        // file.
        if (!new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera").exists()) {
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera").mkdirs();
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera").mkdir();

        }
        Uri fileUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera", "IMG_" + timeStamp + ".jpg"));

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The target URI is kept as tmp "photoURI". onPhotoCaptured uses it when the camera
        // returns no data, and the poll in tryPickUpState waits while it exists.
        StorageManager.storeTmpFile(RecorderActivity.this, "photoURI", fileUri.toString());
        startActivityForResult(cameraIntent, CAMERA_CODE);
    }

    /**
     * Runs gallery intent
     */
    private void selectFromGallery() {
        // Any image type can be picked. The result arrives in onActivityResult with GALLERY_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        System.gc();
        startActivityForResult(photoPickerIntent, GALLERY_CODE);
    }


    /**
     * Starts capture process after intents completed
     *
     * @param resultCode Result code from callback
     * @param data       Data from callback
     */
    private boolean onPhotoCaptured(int resultCode, Intent data) {
        // Returns true only when a capture was started, either from the returned URI or from the
        // stored camera URI.
        boolean result = false;
        if (resultCode == RESULT_OK) {

            // Gallery picks, and some cameras, return the image URI in the result data.
            if (data != null && data.getData() != null) {
                processCaptured(data.getData());
                result = true;
            }
            else {
                // Cameras that write to EXTRA_OUTPUT may return no data, so the URI stored before
                // the camera started is used.
                String uriData = StorageManager.getTmpFile(this, "photoURI");
                Uri photoUri = Uri.parse(uriData);

                if (photoUri != null) {
                    // В случае камеры, для использования результата получим Uri
                    // созданный при запуске камеры.
                    try {
                        processCaptured(photoUri);
                        // Asks the media scanner to index the new photo so that it appears in the
                        // gallery.
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(photoUri);
                        sendBroadcast(mediaScanIntent);
                        result = true;
                    } catch (Exception ex) {

                    }
                }
            }
        } else {
            // A cancelled camera writes nothing, so no capture is pending any more.
            StorageManager.removeTmpFile(this, "photoURI");
        }
        return result;
    }

    /**
     * Processes capture of image process
     */
    protected void processCaptured(Uri uri) {

        // Decodes the image off the UI thread and hands the result to onCaptured on the UI thread.
        // With imageChanged set, the image is also written to tmp "image.jpg" at no more than
        // MAX_IMAGE_SIZE. The display size is getMaxImageSize, while the decode limit is at least
        // 720.
        AsyncBitmapTask captureTask = new AsyncBitmapTask() {
            @Override
            protected void onPostExecute(AsyncTaskResult<Bitmap> result) {
                onCaptured(result);
            }
        }
                .setTmpPath(StorageManager.storeTmpBinary(this) + File.separator + "image.jpg")
                .setMaxStoredSize(MAX_IMAGE_SIZE)
                .setNeedToSave(imageChanged)
                .setImageUri(uri, getContentResolver())
                .setMaxImageSize(Math.max(getMaxImageSize(), MAX_IMAGE_SIZE))
                .setMaxScreenImageSize(getMaxImageSize());

        captureTask.execute();
    }

    /**
     * On capture image complete
     *
     * @param result Image result
     */
    protected void onCaptured(AsyncTaskResult<Bitmap> result) {

        // The pending camera URI is removed whatever the result, which ends the tmp file poll in
        // tryPickUpState.
        StorageManager.removeTmpFile(RecorderActivity.this, "photoURI");
        if (result.isException()) {
            ErrorHandler.reportError(null, getText(R.string.errorImageNotFound), result.getError());
        } else {
            AsyncBitmapTask task = (AsyncBitmapTask) result.getTask();

            try {
                // The image view takes the decoded size. Any failure here is ignored and the old
                // size is kept.
                findViewById(R.id.imageContainer).getLayoutParams().width = task.getImgWidth();
                findViewById(R.id.imageContainer).getLayoutParams().height = task.getImgHeight();
            } catch (Exception ex) {

            }

            ((ImageView) (findViewById(R.id.imageContainer))).setImageBitmap(task.getImage());
            findViewById(R.id.imageContainer).setVisibility(View.VISIBLE);


            if (!doNotHideButtons)
                pickButtons(View.INVISIBLE, true);


            // The bottom margin is half the space the image leaves in the holder. For example,
            // with holder height 1000 and image height 800, (1000 - 800) / 2 = 100.
            findViewById(R.id.watermark).setVisibility(View.VISIBLE);
            try {
                (((ViewGroup.MarginLayoutParams) findViewById(R.id.watermark).getLayoutParams())).bottomMargin =
                        (findViewById(R.id.photoHolder).getHeight() - task.getImgHeight()) / 2;
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // From here on, changeSaveShareState and changeBtnState may enable share, and save
            // when no ID is set.
            imageSelected = true;

            if (recorded) {
                changeSaveShareState(true);
            }

            // Re-enables play if a tmp sound exists and is readable, and recomputes share and
            // save.
            changeBtnState(true, false);
        }

    }

}
