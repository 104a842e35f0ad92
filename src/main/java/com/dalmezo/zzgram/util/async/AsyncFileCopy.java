/*
 * Copies a list of named files from one directory to another on a background thread, then notifies
 * an optional callback on the UI thread. Each name is joined to both directory paths, so the names
 * must be relative to fromPath. The target directory is created first if it is missing.
 */
package com.dalmezo.zzgram.util.async;

import android.os.AsyncTask;

import com.dalmezo.zzgram.util.errors.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AsyncFileCopy extends AsyncTask <Void, Void, Void> {
    private String fromPath;
    private String toPath;
    private String[] fileList;
    private AsyncCopyCallback callback;

    public AsyncFileCopy(String fromPath, String toPath, String[] fileList, AsyncCopyCallback callback) {
        this(fromPath, toPath, fileList);
        this.callback = callback;
    }

    public AsyncFileCopy(String fromPath, String toPath, String[] fileList) {
        this.fromPath = fromPath;
        this.toPath = toPath;
        this.fileList = fileList;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File savePath = new File(toPath);
        if(!savePath.exists()) {
            savePath.mkdirs();
        }
        System.gc();
        // A failure on one file is reported through ErrorHandler and the loop moves on, so the
        // callback still fires when some copies failed.
        for(int i=0; i < fileList.length; i++) {
            InputStream inStream = null;
            OutputStream outStream = null;

            try {
                inStream = new FileInputStream(new File(fromPath + "/" + fileList[i]));
                outStream = new FileOutputStream(new File(toPath + "/" + fileList[i]));

                byte[] buffer = new byte[1024];
                int len;

                // Copies in 1 KB chunks until read returns no more data.
                while ((len = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, len);
                }

                inStream.close();

                outStream.flush();
                outStream.close();
            }
            catch (Exception e) {
                ErrorHandler.reportError(null, "Move error", e);
            }
            finally {
                System.gc();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The callback is null when the task is built with the three-argument constructor, and
        // then nothing is notified.
        if(this.callback != null) {
            callback.onComplete("");
        }
    }
}
