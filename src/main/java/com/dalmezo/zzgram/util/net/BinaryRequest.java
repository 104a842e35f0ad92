/*
 * Changes the base request's POST body to multipart form data. Each text parameter becomes a
 * StringBody part and each registered file becomes a FileBody part. The body is built when the
 * inherited background task calls compileRequest.
 */
package com.dalmezo.zzgram.util.net;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public abstract class BinaryRequest extends Request {
	/**
	 * Keyed by part name, so a second addFile with the same name replaces the earlier file;
	 * HashMap iteration order is unspecified, so file parts may not follow the order they were
	 * added.
	 */
	protected HashMap<String, File> files;
	
	public BinaryRequest(String Url) {
		super(Url);
		files = new HashMap<String, File>();
	}
	
	public void addFile(String param, String fileLocation) {
		addFile(param, new File(fileLocation));
	}
	
	public void addFile(String param, File file) {
		files.put(param, file);
	}
	
	@Override
	protected HttpPost compileRequest() throws UnsupportedEncodingException {
		HttpPost httppost = new HttpPost(serverUrl);
		 
	    MultipartEntity reqEntity = new MultipartEntity();
	    Iterator<NameValuePair> iter  = params.iterator();
	    
	    while(iter.hasNext()) {
	    	NameValuePair entry = iter.next();
	    	// Text parts come first, in the order addParam added them, and each list entry becomes
	    	// its own part, repeated names included.
	    	reqEntity.addPart(entry.getName(), new StringBody(entry.getValue()));
	    }
	    
	    Iterator<Map.Entry<String, File>> iter2 = files.entrySet().iterator();
	    while(iter2.hasNext()) {
	    	Map.Entry<String, File> entry = iter2.next();
	    	reqEntity.addPart(entry.getKey(), new FileBody(entry.getValue()));
	    }
	    
	    httppost.setEntity(reqEntity);
	    return httppost;
	}
	
}
