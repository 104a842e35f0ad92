/*
 * Extracts packaged content from the resource with the given ID into the app's storage location
 * through StorageManager, on a background thread. Subclasses implement onPostExecute to react once
 * extraction has finished.
 */
package com.dalmezo.zzgram.util.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmezo.zzgram.util.data.StorageManager;

abstract public class AsyncSamplesUnpacker extends AsyncTask <Void, Void, Void> {
    private int resourceID;
    private Context context;

    abstract protected void onPostExecute(Void result);

    public AsyncSamplesUnpacker(Context context, int resourceID) {
        this.context = context;
        this.resourceID = resourceID;
    }

    @Override
    protected Void doInBackground(Void... params) {
        StorageManager.unzipPreContent(StorageManager.getStoreLocation(context, ""), context, resourceID);
        return null;
    }
}
