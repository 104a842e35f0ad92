/*
 * Maps each task to a directory tree in app storage and reads and writes the small files kept
 * there. getStoreLocation builds every path: it picks the external or internal files dir, adds
 * zzgrams, and for a task adds work/<task id>. A tmp dir holds files before a task exists, and a
 * separate cache dir, res, is split by app version name. Every path getter creates missing
 * directories through createDirs before it returns. Methods taking a Context pass it through
 * contextRoutine, which remembers the last non-null one. Single values such as links and IDs are
 * written by storeTextFile and read back by getTextFile.
 */
package com.dalmezo.zzgram.util.data;

import android.content.Context;
import android.os.Environment;

import com.dalmezo.zzgram.util.async.AsyncCopyCallback;
import com.dalmezo.zzgram.util.async.AsyncFileCopy;
import com.dalmezo.zzgram.util.errors.ErrorHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Save Manager for work with File storage and wrap FS work
 */
@SuppressWarnings({"UnusedDeclaration", "BooleanMethodIsAlwaysInverted"})
public class StorageManager {

    private static final String WORK_ROOT_DIR_NAME = "zzgrams";

    public static final String IMAGE_FILE_NAME = "image.jpg";
    public static final String REMOTE_ID_FILE_NAME = "remote.id";
    public static final String CURRENT_ID_FILE_NAME = "currentID";
    public static final String AUDIO_FILE_NAME = "sound.wav";
    public static final String VIDEO_FILE_NAME = "ZZGram.mp4";
    public static final String LINK_FILE_NAME = "share.lnk";
    public static final String VLINK_FILE_NAME = "video.lnk";
    private static final String FLINK_FILE_NAME = "flag.lnk";
    private static final String SLINK_FILE_NAME = "server.lnk";
    private static final String WORK_SUB_DIR = "work";
    private static final String TMP_SUB_DIR = "tmp";
    private static final String RES_SUB_DIR = "res";

    // Last non-null context seen by contextRoutine and shared by all static methods. It stays null
    // until some call supplies a context.
    private static Context context = null;

    // Returns ctx and caches it when it is non-null. With null it returns the cached context,
    // which is still null if no earlier call passed one.
    private static Context contextRoutine(final Context ctx) {
        if (ctx != null) {
            context = ctx;
            return ctx;
        } else {
            return context;
        }
    }

    /**
     * @return local ID based on the current time
     */
    public static String localID() {
        // The ID doubles as the task directory name under work; see getStoreLocation(ctx, name).
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Return path of the tmp directory inside the zzgrams directory
     *
     * @return tmp directory path
     */
    public static String storeTmpBinary(Context ctx) {
        ctx = contextRoutine(ctx);

        // Result is <root>/zzgrams/tmp, created if missing. It holds files before a task ID
        // exists, and the currentID file.
        return createDirs(getStoreLocation(ctx) + File.separator + TMP_SUB_DIR);
    }

    /**
     * Return path of the work directory inside the zzgrams directory
     *
     * @return work directory path
     */
    public static String getWorkDirName(Context ctx) {
        ctx = contextRoutine(ctx);

        return createDirs(getStoreLocation(ctx) + File.separator + WORK_SUB_DIR);
    }

    /**
     * Return path of the zzgrams directory
     * and try to create it
     *
     * @return zzgrams directory path
     */
    public static String getStoreLocation(Context ctx) {
        ctx = contextRoutine(ctx);
        String savePoint;
        // The external files dir is used when the card is mounted or is not removable. Only a
        // removable card that is not mounted makes it fall back to the internal app files dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            savePoint = ctx.getExternalFilesDir(null).getPath();
        } else {
            savePoint = ctx.getFilesDir().getPath();
        }

        // For example <files dir>/zzgrams; createDirs makes it if absent and returns the absolute
        // path.
        return createDirs(savePoint + File.separator + WORK_ROOT_DIR_NAME);
    }

    /**
     * Return path of a task directory
     *
     * @param name name of subdirectory in the work directory
     * @return task directory
     */
    public static String getStoreLocation(Context ctx, String name) {
        ctx = contextRoutine(ctx);

        // The task dir is <root>/zzgrams/work/<name>. Every link, remote ID and resource lookup
        // for a task resolves through this path, and calling it creates the directory.
        return createDirs(getStoreLocation(ctx) + File.separator + WORK_SUB_DIR + File.separator + name);
    }

    public static void copyFileAsync(String sourceDir, String destDir, String fileName, final AsyncCopyCallback callback) {
        String[] fileNames = new String[1];
        fileNames[0] = fileName;

        // The single name is wrapped in an array because AsyncFileCopy takes a list; completion is
        // reported through callback.
        AsyncFileCopy mover = new AsyncFileCopy(sourceDir, destDir, fileNames, callback);
        mover.execute();
    }

    // Works depth-first, so children are removed before their directory; File.delete does not
    // remove a non-empty directory. Delete results are not checked.
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Save video link of current task
     *
     * @param ctx  activity android
     * @param name task id
     * @param link shared link by server
     */
    public static void storeVideoLink(Context ctx, String name, String link) {
        ctx = contextRoutine(ctx);

        try {
            // Failures are reported through ErrorHandler and swallowed, so the caller never sees
            // an exception; the task dir is created first by getStoreLocation.
            storeTextFile(getStoreLocation(ctx, name) + File.separator + VLINK_FILE_NAME, link);
        } catch (Exception e) {
            ErrorHandler.reportError(null, "Error saving link", e);
        }
    }

    /**
     * Save server link of current task
     *
     * @param ctx  activity android
     * @param name task id
     * @param link shared link by server
     */
    public static void storeServerLink(Context ctx, String name, String link) {
        ctx = contextRoutine(ctx);

        try {
            storeTextFile(getStoreLocation(ctx, name) + File.separator + SLINK_FILE_NAME, link);
        } catch (Exception e) {
            ErrorHandler.reportError(null, "Error saving link", e);
        }
    }

    /**
     * Save flag link of current task
     *
     * @param ctx  activity android
     * @param name task id
     * @param link shared link by server
     */
    public static void storeFlagLink(Context ctx, String name, String link) {
        ctx = contextRoutine(ctx);

        try {
            storeTextFile(getStoreLocation(ctx, name) + File.separator + FLINK_FILE_NAME, link);
        } catch (Exception e) {
            ErrorHandler.reportError(null, "Error saving link", e);
        }
    }

    /**
     * Save share link of current task
     *
     * @param ctx  activity android
     * @param name task id
     * @param link shared link by server
     */
    public static void storeLink(Context ctx, String name, String link) {
        ctx = contextRoutine(ctx);

        try {
            storeTextFile(getStoreLocation(ctx, name) + File.separator + LINK_FILE_NAME, link);
        } catch (Exception e) {
            ErrorHandler.reportError(null, "Error saving link", e);
        }
    }

    // Takes a task directory path, not a task ID. Returns null when the file cannot be opened (see
    // getTextFile).
    public static String getVideoLink(String dir) {
        return getTextFile(dir + File.separator + VLINK_FILE_NAME);
    }

    public static String getServerLink(String dir) {
        return getTextFile(dir + File.separator + SLINK_FILE_NAME);
    }

    public static String getFlagLink(String dir) {
        return getTextFile(dir + File.separator + FLINK_FILE_NAME);
    }

    public static String getShareLink(String dir) {
        return getTextFile(dir + File.separator + LINK_FILE_NAME);
    }

    /**
     * Return video absolute filename
     *
     * @param dir work directory
     * @return null if not exists
     */
    public static String getVideo(String dir) {
        File video = new File(dir + File.separator + VIDEO_FILE_NAME);

        return !video.exists() ? null : video.getAbsolutePath();
    }

    /**
     * Extract ZZGram Zip; errors are ignored
     *
     * @param rawResource in application
     * @param context     context application
     * @param location    extract destination dir
     */
    public static void unzip(int rawResource, Context context, String location) throws IOException {

        // The parameter shadows the static field; contextRoutine still updates the shared cache.
        context = contextRoutine(context);

        try {
            File f = new File(location);
            if (!f.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(context.getResources().openRawResource(rawResource));
            try {
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    // The entry name is appended directly, so location must already end with a
                    // separator; unzipPreContent adds "/" for this.
                    String path = location + ze.getName();

                    if (ze.isDirectory()) {
                        File unzipFile = new File(path);
                        if (!unzipFile.isDirectory()) {
                            //noinspection ResultOfMethodCallIgnored
                            unzipFile.mkdirs();
                        }
                    } else {
                        // The false argument means overwrite, so an existing file at path is
                        // truncated.
                        FileOutputStream fout = new FileOutputStream(path, false);
                        try {
                            int bufferSize = 1024;
                            byte[] buffer = new byte[bufferSize];
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // the archive, so this loop copies one entry in 1 KB chunks.
                            int count = zin.read(buffer, 0, bufferSize);
                            while (count != -1) {
                                fout.write(buffer, 0, count);
                                count = zin.read(buffer, 0, bufferSize);
                            }
                            // Closes the entry so that getNextEntry starts at the following one.
                            zin.closeEntry();
                        } finally {
                            fout.close();
                        }
                    }

                }
            } finally {
                zin.close();
            }
        } catch (Exception ignore) {
        }
    }

    public static void unzipPreContent(String newFilesPath, Context ctx, int zipResourceId) {
        ctx = contextRoutine(ctx);

        try {
            unzip(zipResourceId, ctx, (newFilesPath + "/"));
        } catch (Exception ignore) {

        }
    }

    /**
     * Save remote id of task into file
     *
     * @param ctx      application context
     * @param currCell id of current cell
     * @param remoteID id for call to server
     */
    public static void saveRemoteId(Context ctx, String currCell, String remoteID) {
        ctx = contextRoutine(ctx);

        try {
            // The remote ID lives in remote.id inside the task dir; TaskWorker treats the presence
            // of this file as a sign that the upload finished.
            String localFileName = getStoreLocation(ctx, currCell) + File.separator + REMOTE_ID_FILE_NAME;
            storeTextFile(localFileName, remoteID);
        } catch (Exception e) {
            ErrorHandler.reportError(null, "Error saving file", e);
        }
    }

    /**
     * Delete saved remote ID file
     *
     * @param ctx      application context
     * @param currCell id of current cell
     */
    public static void removeRemoteId(Context ctx, String currCell) {
        ctx = contextRoutine(ctx);

        String localFileName = getStoreLocation(ctx, currCell) + File.separator + REMOTE_ID_FILE_NAME;
        removeFile(localFileName);
    }

    /**
     * Read remote id of task from file
     *
     * @param ctx      application context
     * @param currCell id of current cell
     */
    public static String getRemoteId(Context ctx, String currCell) {
        ctx = contextRoutine(ctx);

        String localFileName = getStoreLocation(ctx, currCell) + File.separator + REMOTE_ID_FILE_NAME;
        // Returns null when the file is missing or cannot be opened.
        return getTextFile(localFileName);
    }


    /**
     * Save string text to file
     *
     * @param localFileName file where store text
     * @param text          text for save
     */
    private static void storeTextFile(String localFileName, String text)
            throws Exception {

        // createNewFile leaves an existing file alone, and FileWriter then truncates it, so the
        // text replaces any earlier content.
        File remoteFile = new File(localFileName);
        //noinspection ResultOfMethodCallIgnored
        remoteFile.createNewFile();

        // Exceptions from here propagate. The store* link callers report them, while storeTmpFile
        // ignores them.
        FileWriter out = new FileWriter(remoteFile);

        out.write(text);
        out.flush();
        out.close();
    }


    /**
     * Get string text from file
     *
     * @param fileNane file where store text
     */
    private static String getTextFile(String fileNane) {
        // result stays null unless the file was opened. Once the reader exists, the text read so
        // far is returned even if a later read failed.
        String result = null;
        BufferedReader bfr = null;

        StringBuilder text = new StringBuilder();
        try {
            FileInputStream fis = new FileInputStream(fileNane);
            bfr = new BufferedReader(new InputStreamReader(fis));

            //noinspection ConstantConditions
            while (true) {
                String buffer;
                if ((buffer = bfr.readLine()) != null) {
                    // Lines are joined without separators, so a file with lines "a" and "b" reads
                    // as "ab"; the stored values are single-line.
                    text.append(buffer);
                } else {
                    break;
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception ignore) {
                }

                result = text.toString();
            }
        }

        return result;
    }

    public static String pickIdFromPath(String absolutePath) {
        // Only existing paths are parsed. The regex removes everything from the first slash
        // through the directory that comes before a run of 7 to 15 digits, E or dots. For example,
        // /sdcard/zzgrams/work/1400000000000/image.jpg gives 1400000000000/image.jpg: the trailing
        // lazy group matches nothing, so whatever follows the ID stays.
        return (new File(absolutePath).exists()) ? absolutePath.replaceAll("/.*?/([E0-9\\.]{7,15}).*?", "$1") : null;
    }

    public static void storeTmpFile(Context ctx, String name, String content) {
        ctx = contextRoutine(ctx);
        try {
            // Write errors are dropped silently here, unlike in the link savers.
            storeTextFile(storeTmpBinary(ctx) + File.separator + name, content);
        } catch (Exception ignore) {

        }
    }

    public static String getTmpFile(Context ctx, String name) {
        ctx = contextRoutine(ctx);

        return getTextFile(storeTmpBinary(ctx) + File.separator + name);
    }

    public static boolean existsTmpFile(Context ctx, String storeName) {
        ctx = contextRoutine(ctx);

        File check = new File(storeTmpBinary(ctx) + File.separator + storeName);

        return check.exists();
    }

    public static boolean readableTmpFile(Context ctx, String storeName) {
        ctx = contextRoutine(ctx);

        File check = new File(storeTmpBinary(ctx) + File.separator + storeName);

        // Files of 10 bytes or less count as unreadable, so an empty or very short file fails this
        // check.
        return check.canRead() && check.length() > 10;
    }

    public static void removeTmpFile(Context ctx, String name) {
        ctx = contextRoutine(ctx);

        File oldFile = new File(storeTmpBinary(ctx) + File.separator + name);

        if (oldFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            oldFile.delete();
        }
    }

    // The current ID is kept in tmp rather than in a task dir, so it can be found without already
    // knowing the ID.
    public static void storeCurrentID(Context ctx, String currentIdValue) {
        storeTmpFile(ctx, CURRENT_ID_FILE_NAME, currentIdValue);
    }

    public static void removeCurrentID(Context ctx) {
        removeTmpFile(ctx, CURRENT_ID_FILE_NAME);
    }

    public static String getCurrentID(Context ctx) {
        return getTmpFile(ctx, CURRENT_ID_FILE_NAME);
    }

    public static String getResourcesCacheDir(Context ctx) {
        ctx = contextRoutine(ctx);

        String savePoint;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            // Same storage choice as getStoreLocation, but using the cache dirs; the result is
            // <cache>/res.
            savePoint = ctx.getExternalCacheDir().getPath();
        } else {
            savePoint = ctx.getCacheDir().getPath();
        }

        return createDirs(savePoint + File.separator + RES_SUB_DIR);
    }

    public static File getResourcesCacheDir(Context ctx, String fileName) {
        // Result is <cache>/res/<versionName>/fileName. The version directory is created, the file
        // is not.
        return new File(createDirs(getResourcesCacheDir(ctx) + File.separator + getVersion(ctx)) +
                File.separator + fileName);
    }

    private static String getVersion(Context ctx) {
        ctx = contextRoutine(ctx);

        // Returned when the package lookup throws.
        String version = "2.0.0";

        try {
            String packageName = ctx.getPackageName();

            version = ctx.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
        } catch (Exception ignore) {

        }

        return version;
    }

    private static String createDirs(String path) {
        File keep = new File(path);

        // Neither mkdirs nor mkdir is checked; the absolute path is returned whether or not
        // creation succeeded.
        if (!keep.exists()) {
            //noinspection ResultOfMethodCallIgnored
            keep.mkdirs();
            //noinspection ResultOfMethodCallIgnored
            keep.mkdir();
        }

        return keep.getAbsolutePath();
    }

    public static boolean taskResourceExists(Context ctx, String folder, String fileName) {
        ctx = contextRoutine(ctx);

        // Pass a task ID, not a directory; the task dir is created as a side effect.
        File file = new File(getStoreLocation(ctx, folder) + File.separator + fileName);

        return file.exists();
    }

    public static void removeLink(Context context, String name) {
        // The task ID is resolved to its directory before deleting; a missing file is a no-op (see
        // removeFile).
        removeFile(getStoreLocation(contextRoutine(context), name) + File.separator + LINK_FILE_NAME);
    }

    public static void removeServerLink(Context context, String name) {
        removeFile(getStoreLocation(contextRoutine(context), name) + File.separator + SLINK_FILE_NAME);
    }

    public static void removeFlagLink(Context context, String name) {
        removeFile(getStoreLocation(contextRoutine(context), name) + File.separator + FLINK_FILE_NAME);
    }

    public static void removeVideoLink(Context context, String name) {
        removeFile(getStoreLocation(contextRoutine(context), name) + File.separator + VLINK_FILE_NAME);
    }

    private static void removeFile(String fullPath) {
        File rem = new File(fullPath);

        if (rem.exists()) {
            //noinspection ResultOfMethodCallIgnored
            rem.delete();
        }
    }

    public static void removeOldCache(Context ctx) {
        File resDir = new File(getResourcesCacheDir(ctx));
        File[] childes = resDir.listFiles();

        // With a single entry nothing is deleted, even if its name differs from the current
        // version. With for example 1.0 and 1.1 while running 1.1, the 1.0 directory is removed
        // recursively.
        if (childes.length > 1) {
            String version = getVersion(ctx);

            for (int i = 0; i < childes.length; i++) {
                if (!childes[i].getName().equals(version)) {
                    deleteRecursive(childes[i]);
                }
            }
        }
    }

}
