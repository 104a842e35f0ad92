/*
 * Downloads a URL into memory on a background thread and can also write the bytes to a file, then
 * hands them back as an AsyncTaskResult. When progress is enabled in the constructor, it goes to
 * onProgressUpdate as whole percentages. Any exception from the download becomes an error result
 * instead of propagating.
 */
package com.dalmezo.zzgram.util.async;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

abstract public class GetRequest extends AsyncTask <Void, Integer, AsyncTaskResult<byte[]>> {

    private String requestUrl;
    private String destinationPath;
    private boolean progressIsPublished;
    /**
     * Last percentage published, used to suppress repeats.
     */
    private int currentPercent = 0;

    abstract protected void onPostExecute(AsyncTaskResult<byte[]> result);
    abstract protected void onProgressUpdate(Integer... progress);

    public GetRequest(String url, boolean progress) {
        this.requestUrl = url;
        this.progressIsPublished = progress;
    }

    @Override
    protected AsyncTaskResult<byte[]> doInBackground(Void... params) {
        byte[] response;

        try {
            response = this._get();
        }
        catch (Exception e) {
            return new AsyncTaskResult<byte[]>(e);
        }


        return new AsyncTaskResult<byte[]>(response);
    }

    /**
     * The content length comes from the explicit connection, while the body is read through
     * link.openStream().
     */
    protected byte[] _get() throws Exception {
        URL link = new URL(this.requestUrl);
        URLConnection connection = link.openConnection();
        connection.connect();
        int lengthOfData = connection.getContentLength();
        InputStream in = new BufferedInputStream(link.openStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte data[] = new byte[2048];

        int count;
        int total = 0;

        // Reads in 2 KB chunks and reports progress after each one.
        while((count = in.read(data)) > 0) {
            out.write(data, 0, count);
            total += count;
            this.publishResults(lengthOfData, total);
        }

        in.close();

        byte[] response = out.toByteArray();

        // Set with setDestinationPath before execute. The file is written after the whole body is
        // in memory, and the bytes are returned either way.
        if(this.destinationPath != null) {
            OutputStream output = new FileOutputStream(new File(this.destinationPath));

            output.write(response);
            output.flush();

            output.close();
        }

        return response;
    }

    /**
     * Publishes only when the integer percentage rises, so each value is sent at most once. With a
     * length of 10000, 2048 bytes give 20 and 4096 give 40.
     */
    private void publishResults(int lengthOfData, int receivedData) {
        if(this.progressIsPublished) {
            if((int)Math.floor(receivedData * 100 / lengthOfData) > this.currentPercent) {
                this.currentPercent = (int)Math.floor(receivedData * 100 / lengthOfData);
                this.publishProgress(this.currentPercent);
            }
        }
    }

    public void setDestinationPath(String path) {
        this.destinationPath = path;
    }
}
