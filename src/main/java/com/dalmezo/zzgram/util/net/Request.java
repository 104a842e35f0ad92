/*
 * Sends an HTTP POST of collected key/value parameters on an AsyncTask worker thread. It hands the
 * response body, or the exception that stopped the call, to a subclass's onPostExecute. Callers
 * add parameters and optionally a delay, then call execute(). The background step waits out the
 * delay, sends the request that compileRequest builds, and reads the body as text. Subclasses may
 * override compileRequest to change how the body is encoded.
 */
package com.dalmezo.zzgram.util.net;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dalmezo.zzgram.util.async.AsyncTaskResult;
import com.dalmezo.zzgram.util.data.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class Request extends AsyncTask<Void, Void, AsyncTaskResult<String>> {
	protected ArrayList<NameValuePair> params;
	protected String serverUrl;
	
	/**
	 * Milliseconds to sleep on the worker thread before sending; zero or a negative value skips
	 * the wait.
	 */
	private int requestDelay = 0;
	
	public Request(String Url) {
		serverUrl = Url;
		params = new ArrayList<NameValuePair>();
	}
	
	public void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}
	
	protected HttpPost compileRequest() throws UnsupportedEncodingException {
		HttpPost httppost = new HttpPost(serverUrl);
		httppost.setEntity(new UrlEncodedFormEntity(params));
		return httppost;
	}
	
	@Override
	protected AsyncTaskResult<String> doInBackground(Void... param){
	    		Logger.write("Binary Request", "starting request");
	    		HttpClient httpclient = new DefaultHttpClient();
	    		
	    		if(requestDelay > 0) {
	    			SystemClock.sleep(requestDelay);
	    		}
	    		
	    		AsyncTaskResult<String> result;

	    		try {
	    			// An error status comes back as an HttpResponseException with that status.
	    			HttpResponse response = httpclient.execute(compileRequest());
	    			// Any code of 300 or more counts as failure, redirects included, and the body
	    			// of such a response is never read.
	    			if (response.getStatusLine().getStatusCode() >= 300) {
	    				throw new HttpResponseException(response.getStatusLine().getStatusCode(),
	    						response.getStatusLine().getReasonPhrase());
	    			}
	    			HttpEntity resEntity = response.getEntity(); 
	    			String sResponse;
	    			
	    			InputStream instream = resEntity.getContent();
						
					StringBuilder sb = new StringBuilder();
						 
					String line;
					BufferedReader r = new BufferedReader(new InputStreamReader(instream));
					// readLine strips line endings, so a multi-line body comes back joined into
					// one string with no separators between lines.
					line = r.readLine();
					while (line != null) {
						sb.append(line);
						line = r.readLine();
					}
	
					instream.close();
					 
					sResponse = sb.toString();
					result = new AsyncTaskResult<String>(sResponse);
	    		} catch (Exception anyException) {
					result = new AsyncTaskResult<String>(anyException);
	    		}
			
	    		return result;
	}
    
	@Override
	protected abstract void onPostExecute(AsyncTaskResult<String> result);
	
	/**
	 * Only takes effect if called before execute(), because the delay is read at the start of
	 * doInBackground.
	 */
	public void setDelay(int delay) {
		requestDelay = delay;
	}

}
