/*
 * Polls a URL until its body matches an expected string, and gives up after a set number of
 * attempts. Subclasses get a true result on a match, or an error when polling runs out or a
 * request throws.
 */
package com.dalmezo.zzgram.util.async;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dalmezo.zzgram.util.data.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

abstract public class FlagWaiter extends AsyncTask <Void, Integer, AsyncTaskResult<Boolean>> {
    final protected String serverUrl;
    final protected String awaitingResult;
    final protected int repeat;
    abstract protected void onPostExecute(AsyncTaskResult<Boolean> result);
    /**
     * Pause in milliseconds after each non-matching answer; change it before execute.
     */
    protected int interval = 2000;

    public FlagWaiter(String url, String awaitingResult, int repeatTimes) {
        this.serverUrl = url;
        this.awaitingResult = awaitingResult;
        this.repeat = repeatTimes;
    }

    public void setInterval(int millis) {
        this.interval = millis;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        boolean isSuccessful = false;
        URL url = null;
        int repeats = repeat;

        // With repeat 3 and the default 2000 ms, at most three requests are made and up to about 6
        // s is spent sleeping. A repeat of zero or less makes no request and reports an error.
        while(!isSuccessful && repeats > 0) {
            Logger.write("Flag Waiter", "Checking flag. Try #" + String.valueOf(this.repeat - repeats));
            String answer = "";
            try {
                // A random query value makes each poll's URL different.
                url = new URL(this.serverUrl + "?" + Math.random());
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String str;
                // Lines are joined without separators before the exact comparison with
                // awaitingResult.
                while((str = in.readLine()) != null) {
                    answer += str;
                }
                in.close();
            }
            catch (Exception e) {
                // Any network or read error ends polling at once instead of counting as a failed
                // attempt.
                return new AsyncTaskResult<Boolean>(e);
            }

            if(answer.equals(this.awaitingResult)) {
                isSuccessful = true;
            }
            else {
                SystemClock.sleep(this.interval);
                repeats--;
            }
        }

        if(!isSuccessful) {
            return new AsyncTaskResult<Boolean>(new Exception("May be server error"));
        }

        return new AsyncTaskResult<Boolean>(true);
    }

}
