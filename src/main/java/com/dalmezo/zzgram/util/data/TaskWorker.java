/*
 * Drives one share task through a chain of static calls. onShareButtonPressed chooses between
 * saveIt, convertIt and shareIt. saveIt copies the tmp image and sound into a new task dir, and
 * convertIt uploads through uploadIt, asks for compiling through compileTask, and waits through
 * startWaiter before re-entering convertIt(true) to download. shareIt ends the chain by notifying
 * callback.onComplete. Every step reads the static context, currentID and processDialog, so
 * setContext must run first and setDefProgressMessage must build the dialog. Files stored in the
 * task dir record how far a task got, so a later press resumes from there.
 */
package com.dalmezo.zzgram.util.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.async.AsyncFileCopy;
import com.dalmezo.zzgram.util.async.NoProgressAsyncCallback;
import com.dalmezo.zzgram.util.errors.ErrorHandler;

import java.io.File;

import org.json.JSONObject;

/**
 * Realise main work abstraction
 */
public class TaskWorker {

    /**
     * Used for dialogs, resources and every StorageManager call; passing it on also lets
     * StorageManager cache it.
     */
    private static Context context;

    /**
     * The single shared progress dialog. It is null until setDefProgressMessage builds it, and the
     * show and hide calls do nothing while it is null.
     */
    private static ProgressDialog processDialog;

    /**
     * Counts uploadIt calls since the last share press; it is compared with MAX_UPLOAD_ITERATION
     * when waiting fails.
     */
    private static int uploadIteration = 0;

    protected static String defProgressMessage = "";

    private static ChangedCallback<String> callback;

    public static void setCallback(ChangedCallback<String> callback) {
        TaskWorker.callback = callback;
    }

    private static String currentID;

    /**
     * With the limit at 0, uploadIteration is never below it, so a failed wait always goes to
     * handleError.
     */
    public static final int MAX_UPLOAD_ITERATION = 0;
    /**
     * True when onPause hid a visible dialog, so onResume knows to show it again. hideProgress
     * clears it so that a finished task does not reappear.
     */
    private static boolean shown = false;

    /**
     * Exec when Activity is hidding
     */
    public static void onPause() {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.cancel();
            shown = true;
        }
    }


    /**
     * Exec when Activity is showing
     */
    public static void onResume() {
        if (processDialog != null && shown) {
            shown = false;
            processDialog.show();
        }
    }


    /**
     * Share the task if it is ready, otherwise convert or save it first
     */
    public static void onShareButtonPressed(String taskID) {
        // Resets the retry counter for this press. A null taskID leaves currentID null, so saveIt
        // creates a new task.
        currentID = taskID;
        uploadIteration = 0;

        // Both image and sound must be in the task dir to skip saving. With them present and a
        // remote ID stored, non-video mode shares at once; video mode also needs ZZGram.mp4, and
        // otherwise the task continues in convertIt.
        if (taskID != null
                && StorageManager.taskResourceExists(context, taskID, StorageManager.AUDIO_FILE_NAME)
                && StorageManager.taskResourceExists(context, taskID, StorageManager.IMAGE_FILE_NAME)) {
            if (StorageManager.taskResourceExists(context, taskID, StorageManager.REMOTE_ID_FILE_NAME)
                    && (SettingsManager.getShareMode() != SettingsManager.SHARE_VIDEO
                    || StorageManager.taskResourceExists(context, taskID, StorageManager.VIDEO_FILE_NAME))) {
                shareIt();
            } else {
                convertIt(false);
            }
        } else {
            // Also reached when taskID is non-null but its files are missing; saveIt then skips
            // copying and goes straight to convertIt.
            saveIt(true);
        }
    }


    /**
     * Copy tmp image and sound into a new work directory,
     * generate ID and store it, then optionally continue with converting
     */
    public static void saveIt(final boolean autoConvert) {

        if (currentID == null) {
            final String[] fileList = {
                    StorageManager.IMAGE_FILE_NAME,
                    StorageManager.AUDIO_FILE_NAME
            };

            // Both files must be in tmp; otherwise an error is reported and no task is created.
            if (!tmpFilesExists(fileList)) {
                ErrorHandler.reportError(context, context.getText(R.string.error_no_files_for_zzgram),
                        new Exception("File not found while creating zzgram"));
                return;
            }

            currentID = StorageManager.localID();
            if (callback != null) {
                // The listener learns the new ID before the copy starts.
                callback.onChanged(currentID);
            }
            String work = StorageManager.getStoreLocation(context, currentID);

            // Stores the ID in tmp so that getCurrentID can return it later.
            StorageManager.storeCurrentID(context, currentID);

            new AsyncFileCopy(
                    StorageManager.storeTmpBinary(context), work,
                    fileList
            ) {

                @Override
                protected void onPostExecute(final Void aVoid) {
                    super.onPostExecute(aVoid);

                    if (autoConvert) {
                        convertIt(false);
                    }
                }
            }.execute();

        } else {
            if (autoConvert) {
                convertIt(false);
            }
        }
    }

    private static void reCreateProgress(String message) {
        // Replaces any earlier dialog without dismissing it. The new dialog cannot be cancelled by
        // the user, and a null message falls back to defProgressMessage.
        processDialog = new ProgressDialog(context);
        processDialog.setMessage(message == null ? defProgressMessage : message);
        processDialog.setCancelable(false);
        processDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialogInterface) {
            }
        });
        processDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * Continue the task: upload data, compile, download the video
     * or share, depending on what is already stored
     */
    public static void convertIt(boolean fromLink) {

        // Without a network connection only the alert from checkNetwork appears, and nothing else
        // happens.
        if (checkNetwork()) {
            showProgress(context.getText(R.string.convertingProgress));
            EasyTracker.getInstance(context).send(MapBuilder
                    .createEvent("Android.UI.Actions", "onConvert", "ShareBtn", null)
                    .build()
            );

            // The share link file is written only from a parsed upload response, so its absence
            // means the upload has not completed.
            if (!StorageManager.taskResourceExists(context, currentID, StorageManager.LINK_FILE_NAME)) {
                uploadIt();
            } else {
                // A normal press in non-video mode shares straight away, and an existing video
                // always shares. Otherwise fromLink, set by startWaiter once the server is done,
                // downloads the video, while a normal press restarts compiling with the stored
                // server link and remote ID.
                if ((SettingsManager.getShareMode() != SettingsManager.SHARE_VIDEO && !fromLink) ||
                        StorageManager.taskResourceExists(context, currentID, StorageManager.VIDEO_FILE_NAME)) {
                    shareIt();
                } else {
                    if (fromLink) {
                        downloadVideo();
                    } else {
                        compileTask(StorageManager.getServerLink(
                                        StorageManager.getStoreLocation(context, currentID)
                                ),
                                StorageManager.getRemoteId(context, currentID));
                    }
                }
            }
        }
    }

    /**
     * Download video
     */
    public static void downloadVideo() {
        showProgress(context.getText(R.string.downloadingVideo));
        EasyTracker.getInstance(context).send(MapBuilder
                .createEvent("Android.UI.Actions", "onDownload", "ShareBtn", null)
                .build()
        );

        // The target path is the task dir plus the same name as VIDEO_FILE_NAME, which convertIt
        // and onShareButtonPressed check on later presses.
        ServerExchanger.addDownloadTask(
                StorageManager.getVideoLink(StorageManager.getStoreLocation(context, currentID)),
                new NoProgressAsyncCallback<byte[]>() {
                    @Override
                    public void onError(final Exception e) {
                        handleError(context.getText(R.string.errorDownloadingFile), e);
                    }

                    @Override
                    public void onSuccess(final byte[] resp) {
                        try {
                            shareIt();
                        } catch (Exception e) {
                            handleError(context.getText(R.string.errorSavingVideo), e);

                            return;
                        } finally {
                            // Progress is hidden whether sharing succeeds or fails.
                            hideProgress();
                        }


                    }
                },
                StorageManager.getStoreLocation(context, currentID) + File.separator + "ZZGram.mp4"
        );
    }


    /**
     * Exec upload all binary data and callBacks with waiting for convert
     */
    private static void uploadIt() {
        Logger.write("TaskWorker", "Starting upload byte data");
        // Counted before the request is queued; the counter only grows within one share press.
        uploadIteration += 1;
        ServerExchanger.addUploadAllTask(
                new String[]{
                        "image[:]" + StorageManager.getStoreLocation(context, currentID) + File.separator
                                + StorageManager.IMAGE_FILE_NAME,
                        "sound[:]" + StorageManager.getStoreLocation(context, currentID) + File.separator
                                + StorageManager.AUDIO_FILE_NAME
                },
                new NoProgressAsyncCallback<String>() {

                    @Override
                    public void onError(final Exception e) {
                        handleError(context.getText(R.string.errorUploadingImage), e);
                    }

                    @Override
                    public void onSuccess(final String thisText) {
                        Logger.write("TaskWorker", "Byte data uploaded");

                        try {
                            // Expects a response object with task_id, share_url, video_url,
                            // flag_url and upload_url. A missing key throws and lands in the catch
                            // below; values stored before that key stay in place.
                            JSONObject resp = new JSONObject(thisText);

                            String remoteID =
                                    resp.getJSONObject("response").getString("task_id");

                            StorageManager.saveRemoteId(context, currentID, remoteID);
                            StorageManager.storeLink(context, currentID,
                                    resp.getJSONObject("response").getString("share_url"));

                            StorageManager.storeVideoLink(context, currentID,
                                    resp.getJSONObject("response").getString("video_url"));

                            StorageManager.storeFlagLink(context, currentID,
                                    resp.getJSONObject("response").getString("flag_url"));

                            String serverLink =
                                    resp.getJSONObject("response").getString("upload_url").replace(
                                            "/cgw.php",
                                            "/api/"
                                    );


                            StorageManager.storeServerLink(context, currentID,
                                    serverLink);


                            // Only video mode needs compiling on the server; in other modes the
                            // stored share link is enough, and the task completes.
                            if (SettingsManager.getShareMode() == SettingsManager.SHARE_VIDEO) {
                                compileTask(serverLink, remoteID);
                            } else {
                                hideProgress();
                                shareIt();
                            }

                        } catch (final Exception e) {
                            ErrorHandler.reportError(context,
                                    context.getText(R.string.errorParsingResponse),
                                    e
                            );
                            hideProgress();
                        }
                    }
                }
        );

    }

    public static void compileTask(String serverLink, String remoteID) {
        // Keeps the progress dialog up with the downloading text while the server compiles; on
        // success, control passes to the waiter.
        if (checkNetwork()) {
            showProgress(context.getText(R.string.downloadingVideo));

            ServerExchanger.addCompileTask(
                    serverLink,
                    remoteID,
                    new NoProgressAsyncCallback<String>() {
                        @Override
                        public void onError(final Exception e) {
                            handleError(context.getText(R.string.errorUploadingImage), e);
                        }

                        @Override
                        public void onSuccess(final String thisText) {
                            Logger.write("compileTask:onSuccess", "success");
                            startWaiter();
                        }
                    }
            );
        }
    }

    private static void startWaiter() {
        NoProgressAsyncCallback<Boolean> callback =
                new NoProgressAsyncCallback<Boolean>() {
                    @Override
                    public void onError(final Exception e) {
                        // The retry path clears the queue and every stored link and remote ID, so
                        // that uploadIt starts the task afresh.
                        if (uploadIteration < MAX_UPLOAD_ITERATION) {
                            Logger.write("TaskWorker", "Clear data (Bad request)");
                            ServerExchanger.clearStack();
                            StorageManager.removeRemoteId(context, currentID);

                            StorageManager.removeLink(context, currentID);
                            StorageManager.removeVideoLink(context, currentID);
                            StorageManager.removeFlagLink(context, currentID);
                            StorageManager.removeServerLink(context, currentID);
                            Logger.write("TaskWorker", "Retrying");

                            uploadIt();
                        } else {
                            handleError(context.getText(R.string.errorWaitingTask), e);
                        }
                    }

                    @Override
                    public void onSuccess(final Boolean compiled) {
                        Logger.write("TaskWorker", "Video compiled");
                        // With fromLink true, convertIt downloads the video unless it already
                        // exists.
                        convertIt(true);
                    }
                };

        // The waiter uses the flag link stored from the upload response.
        ServerExchanger.addWaitingFlagTask(StorageManager.getFlagLink(StorageManager.getStoreLocation(context, currentID)),
                callback);
    }

    private static boolean checkNetwork() {
        boolean result = true;

        // Shows a modal alert with a single OK button and returns false; callers then stop without
        // showing progress.
        if (!SysUtils.isNetworkConnected()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getText(R.string.warning_title))
                    .setMessage(context.getText(R.string.no_internet_now_grams))
                    .setCancelable(false)
                    .setNegativeButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            }
                    );

            AlertDialog alert = builder.create();

            alert.show();

            result = false;
        }
        return result;
    }

    /**
     * The common failure exit: it reports the error, drops queued ServerExchanger tasks and hides
     * progress.
     */
    private static void handleError(CharSequence message, Exception e) {
        ErrorHandler.reportError(context, message, e);
        ServerExchanger.clearStack();
        hideProgress();
    }


    /**
     * Hide progress and notify the callback that the task is complete
     */
    public static void shareIt() {
        hideProgress();

        // Without a callback only the progress is hidden; no event is sent and nothing is
        // notified.
        if (callback != null) {
            EasyTracker.getInstance(context).send(MapBuilder
                    .createEvent("Android.UI.Actions", "beforeComplete", "ShareBtn", null)
                    .build()
            );
            callback.onComplete(true);
        }
    }

    /**
     * Change default progress message
     *
     * @param message progress message
     */
    public static void setDefProgressMessage(final String message) {
        defProgressMessage = message;
        // Builds a fresh dialog each time it is called, so call it before any progress is shown.
        reCreateProgress(message);
    }

    /**
     * Set current workerContext
     *
     * @param ctx main context
     */
    public static void setContext(final Context ctx) {
        context = ctx;
    }

    private static void showProgress(CharSequence message) {

        // Does nothing until setDefProgressMessage has created the dialog; a dialog that is
        // already visible only gets its text changed.
        if (processDialog != null) {
            processDialog.setMessage(message);
            if (!processDialog.isShowing()) {
                processDialog.show();
            }
        }
    }

    private static void hideProgress() {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.cancel();
        }

        shown = false;
    }

    private static boolean tmpFilesExists(String[] fileList) {
        // Every name must exist in tmp; an empty list passes.
        for (String file : fileList) {
            if (!new File(StorageManager.storeTmpBinary(context) + File.separator + file).exists()) {
                return false;
            }
        }

        return true;
    }

    public static void resetPreviousObject(int id) {
    }

    public static void setCurrentID(String currentID) {
        // Setting null here makes the next saveIt create a new task.
        TaskWorker.currentID = currentID;
    }
}
