/*
 * Keeps a static index of the saved gallery items in the app's work directory. count() rescans the
 * directory, keeps subdirectories holding image.jpg or sound.wav, sorts them newest first and
 * caches the array and its size. Item ids are 1-based positions in that cached array, so the path
 * getters and removeItem depend on the last count() and are valid only from 1 to savedCount. It
 * also remembers the single cell whose delete button is showing.
 */
package com.dalmezo.zzgram.util.data;

import com.dalmezo.zzgram.util.SysUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryManager {
    protected static String workDir;

    // count, list 는 고정값이 아니라 삭제/추가 필요하므로.
    protected static int savedCount;
    private static File[] list;
    private static GalleryListItem deleteHolder;

    public static String getInternalWorkDir() {
        workDir = StorageManager.getWorkDirName(SysUtils.getContext());
        return workDir;
    }

    /**
     * count() rescans and updates savedCount, so a change is reported once: with 5 saved items and
     * one added it returns true (6 != 5), and the next call returns false.
     */
    public static boolean isGalleryChanged() {
        int preSavedCount = GalleryManager.savedCount;
        return preSavedCount != count();
    }

    private static int toIndex(int id) {
        return id - 1;
    }

    public static int count() {
        if (workDir == null) {
            getInternalWorkDir();
        }

        File dir = new File(workDir);

        // List of item directories (newest > oldest)
        FileFilter videoFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && (
                        (new File(file.getAbsoluteFile() + File.separator + "image.jpg")).exists() ||
                        (new File(file.getAbsoluteFile() + File.separator + "sound.wav")).exists());
            }
        };

        GalleryManager.list = dir.listFiles(videoFilter);
        // A work directory that is missing or can't be listed holds no items.
        if (GalleryManager.list == null) {
            GalleryManager.list = new File[0];
        }
        Arrays.sort(GalleryManager.list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Comparing f2 to f1 orders by descending modification time, so the newest
                // directory gets id 1.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        savedCount = GalleryManager.list.length;

        return savedCount;
    }

    public static String getPhotoPath(int id) {
        return GalleryManager.list[toIndex(id)].getAbsoluteFile() + File.separator + "image.jpg";
    }

    public static String getSoundPath(int id) {
        return GalleryManager.list[toIndex(id)].getAbsoluteFile() + File.separator + "sound.wav";
    }

    public static void markDeleted(GalleryListItem holder) {
        deleteHolder = holder;
    }

    public static void clearDeletion() {
        if (deleteHolder != null) {
            deleteHolder.clearDeletion();
            deleteHolder = null;
        }
    }

    public static void removeItem(int id) {
        // The cached array is not rescanned here, so ids keep their old positions until count()
        // runs again.
        StorageManager.deleteRecursive(GalleryManager.list[toIndex(id)]);
    }

    public static String getVideoPath(int id) {
        return StorageManager.getVideo(GalleryManager.list[toIndex(id)].getAbsolutePath());
    }

    public static String getShareLink(int id) {
        return StorageManager.getShareLink(GalleryManager.list[toIndex(id)].getAbsolutePath());
    }

    public static String convertId(int id) {
        return StorageManager.pickIdFromPath(GalleryManager.list[toIndex(id)].getAbsolutePath());
    }
}
