/*
 * Shows error dialogs and sends crash reports for the app, all through static state. reportError
 * picks a context and builds a dialog that can't be cancelled, whose text is messageBorder filled
 * with the message and any exception message. When an exception is given, the dialog also gets a
 * report button that posts build, device, stack trace and environment details through Request. The
 * setters change the titles, pattern and mail address used by later calls, and generalHandler
 * routes uncaught exceptions into the same dialog. getSoftwareInfo and getDeviceInfo return
 * plain-text summaries of the package version, OS and device.
 */
package com.dalmezo.zzgram.util.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.async.AsyncTaskResult;
import com.dalmezo.zzgram.util.net.Request;

import java.net.URLEncoder;

public class ErrorHandler {

	/**
	 * Fallback context for calls made without one; filled from SysUtils.getContext() on demand if
	 * still null.
	 */
	private static Context defaultContext;
	private static Activity rootActivity;
	/**
	 * Holds the text built by storeReport, which sendReport places in the mail body.
	 */
	private static String lastReport;

	/**
	 * Returned by getGeneralHandler so it can be installed as a thread's uncaught-exception
	 * handler.
	 */
	private static Thread.UncaughtExceptionHandler generalHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			// Passes a null context, so reportError falls back to defaultContext. If reporting
			// throws, or the thread was the main one, whose looper has ended and can show no
			// dialog, the process exits with status 2.
			try {
				reportError(null, unhandledMessage, e);
			} catch (Exception e2) {
				System.exit(2);
				storeReport(defaultContext, e);
			}
			if (thread == Looper.getMainLooper().getThread()) {
				System.exit(2);
			}
		}
	};
	
	private static String defaultTitle = "Application Error handled", reportButtonTitle = "Report error", debugReportMail = "diagnostic.android@mail.example";
	private static String unhandledMessage = "Unknown error handled";
	/**
	 * messageBorder is a String.format pattern with one %s slot, which receives
	 * "message(exceptionMessage)", or the message alone when the exception has none.
	 */
	private static String cancelButtonTitle = "Cancel", messageBorder = "%s";

	public static void setDefaultContext (Context context){
		defaultContext = context;
	}
	
	public static void setDefaultContext (Context context, Activity activity){
		defaultContext = context;
		rootActivity = activity;
	}
	
	/**
	 * Builds a slash-separated report path in which each field (version, build, exception message,
	 * OS, maker, device) is URL-encoded and followed by "/". The stack trace and environment are
	 * then appended unencoded.
	 */
	private static void storeReport(Context context, Throwable e) {
		
		StringBuilder message = new StringBuilder();
		message.append("http://app0.reports.example/api/debug/report/put/aid:"+15+"/");
		PackageInfo pInfo = null;
        String nl = "\n";
		
		// Application part
		try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            message.append(URLEncoder.encode("v:"+pInfo.versionName, "utf-8")+"/");
            message.append(URLEncoder.encode("b:"+pInfo.versionCode, "utf-8")+"/");
        } catch (Exception e2) {
        	
        }
        
		// A failure here keeps whatever was appended before it, and the partial text is still
		// stored.
		try{
	        message.append(URLEncoder.encode("m:"+e.getMessage(), "utf-8")+"/");
	        message.append(URLEncoder.encode(System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ") / " + android.os.Build.VERSION.SDK_INT, "utf-8")+"/");
	        message.append(URLEncoder.encode("dm:"+android.os.Build.MANUFACTURER, "utf-8")+"/");
	        message.append(URLEncoder.encode("dn:"+android.os.Build.DEVICE + "[" + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")]", "utf-8")+"/");
	        for (int i = 0; i < e.getStackTrace().length; i++){
	        	message.append(e.getStackTrace()[i].toString());
	        	message.append(nl);
	        }
	        
	        message.append("=== [ Environment ] ==");
	        message.append(nl);
	        message.append(System.getenv());
	        message.append(nl);
		} catch (Exception e2){
			
		}
        
        lastReport = message.toString();
	}

	/**
	 * Opens a chooser for a mail app with lastReport as the body; if no app can handle it, the
	 * exception is swallowed and no toast is shown.
	 */
	private static void sendReport() {
		Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{debugReportMail});
        i.putExtra(Intent.EXTRA_SUBJECT, "Debug reporting for ZZ Gram");
        i.putExtra(Intent.EXTRA_TEXT   , lastReport);
        try {
            defaultContext.startActivity(Intent.createChooser(i, "Send mail..."));
            Toast.makeText(defaultContext, "Report has been sent...", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException ex) {
            
        }	
	}
	
	/**
	 * Same as the four-argument form, with defaultTitle as the dialog title.
	 */
	public static void reportError(Context context, CharSequence message, Throwable e){
		reportError(context, message, defaultTitle, e);
	}
	 
	public static void reportError(final Context localContext, CharSequence message, String title, final Throwable e){
		
		// Only fetched when both are null, so an existing default is never replaced here.
		if(localContext == null && defaultContext == null){
			defaultContext = SysUtils.getContext();
		}

		// A passed context always wins over the default, and the chosen one must be able to host a
		// dialog.
		final Context context = (localContext == null) ? defaultContext : localContext;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String reportText = "";
		// The exception's message is added in brackets when there is one.
		try{
			// Example: message "Load failed" and exception message "timeout" with the default "%s"
			// give "Load failed(timeout)". If the pattern cannot be filled, for instance when
			// setMessageBorder supplied two %s slots, the exception is swallowed and the dialog
			// text stays empty.
			reportText = String.format(messageBorder, message + (e == null || e.getMessage() == null ? "" : "(" + e.getMessage() + ")"));
		} catch (Exception ee){
			
		}
		
        // Back presses and outside touches don't close the dialog; only its buttons do.
        builder.setTitle(title)
        .setMessage(reportText)
        .setCancelable(false)
        .setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	dialog.dismiss();
            }
        });
        
        // The report button appears only when there is an exception to send.
        if(e != null){
			builder.setPositiveButton(reportButtonTitle, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
		    		StringBuilder cBuffer = new StringBuilder();
		    		
		    		// The target URL comes from string resources and is then extended with
		    		// URL-encoded "v:", "b:", "ov:", "dm:" and "dn:" segments, each ending in "/".
		    		cBuffer.append(context.getString(R.string.debug_api_server_url)  + "debug/report/put/aid:"+context.getText(R.string.service_id)+"/");
		    		try{
	    		        // If the package lookup fails, the version and build segments are left out
	    		        // and the rest still follows.
	    		        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    		        cBuffer.append(URLEncoder.encode("v:"+pInfo.versionName, "utf-8")+"/");
	    		        cBuffer.append(URLEncoder.encode("b:"+pInfo.versionCode, "utf-8")+"/");
	    	        } catch (Exception e2) { }
		    		
		    		
		    		try{
		    			cBuffer.append(URLEncoder.encode("ov:"+System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ") / " + android.os.Build.VERSION.SDK_INT, "utf-8") + "/");
		    			cBuffer.append(URLEncoder.encode("dm:"+android.os.Build.MANUFACTURER, "utf-8") + "/");
		    			cBuffer.append(URLEncoder.encode("dn:"+android.os.Build.DEVICE + "[" + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")]", "utf-8") + "/");
		    		} catch (Exception ex){ }
			        
			        // One stack frame per line, sent as the "st" parameter.
			        StringBuilder sBuffer = new StringBuilder();
			        for (int i = 0; i < e.getStackTrace().length; i++){
			        	sBuffer.append(e.getStackTrace()[i].toString());
			        	sBuffer.append("\n");
			        }
			        // Concatenating with "" turns the environment map into its "{key=value, ...}"
			        // string form.
			        String fEnv = (System.getenv()+"");
			        // The server's reply is ignored, because onPostExecute does nothing.
			        final Request request = new Request(cBuffer.toString()) {
						@Override
						protected void onPostExecute(AsyncTaskResult<String> result) {}	
					};
					request.addParam("st", sBuffer.toString());
					request.addParam("env", fEnv);
					request.addParam("m", e.getMessage());
					request.execute();
					// The dialog closes right after the request is started, without waiting for a
					// reply.
					dialog.cancel();
					dialog.dismiss();
			    }			
			});
        }
        
		AlertDialog errorReporting = builder.create();
		errorReporting.show();
	
	}

	public static void setDefaultTitle(String title) {
		defaultTitle = title;
	}
	
	public static void setReportButtonTitle(String value) {
		reportButtonTitle = value;
	}
	
	/**
	 * Only read by sendReport, as the mail recipient.
	 */
	public static void setDebugReportMail(String value) {
		debugReportMail = value;
	}
	
	public static Thread.UncaughtExceptionHandler getGeneralHandler() {
		return generalHandler;
	}

	public static void setCancelButtonTitle(String value) {
		cancelButtonTitle = value;
	}
	
	/**
	 * The value must stay a format pattern that one argument can fill, or later dialogs show no
	 * text.
	 */
	public static void setMessageBorder(String value) {
		messageBorder = value;
	}

	/**
	 * Returns an "Application" block with the package name and versionName/versionCode, followed
	 * by an "OS version" block. If the package lookup fails, the package name is still written but
	 * the version and its line break are not, so the OS header follows on the same line.
	 */
	public static String getSoftwareInfo(Context context) {
		StringBuilder message = new StringBuilder();
		PackageInfo pInfo = null;
        String nl = "\n";
		
		// Application part
		try {
			message.append("=== [ Application ] ==");
	        message.append(nl);
			message.append(context.getPackageName()+" ");
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            message.append(pInfo.versionName);
            message.append("/");
            message.append(pInfo.versionCode);
            message.append(nl);
        } catch (PackageManager.NameNotFoundException e2) {
        	
        }
        
        // System OS
        message.append("=== [ OS version ] ==");
        message.append(nl);
        // Produces the kernel version, the build incremental in brackets, then " / " and the SDK
        // level, as in "4.9.1(1234) / 29".
        message.append(System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ") / ");
        message.append(android.os.Build.VERSION.SDK_INT);
        message.append(nl);
		
        return message.toString();
	}
	
	/**
	 * Returns a "Device info" block with the maker on one line and the device, model and product
	 * on the next, as "Device: d [m/p]".
	 */
	public static String getDeviceInfo() {
		StringBuilder message = new StringBuilder();
        String nl = "\n";
        
        message.append("=== [ Device info ] ==");
        message.append(nl);
        message.append("Manufacturer: "+ android.os.Build.MANUFACTURER);
        message.append(nl);
        
        message.append("Device: "+android.os.Build.DEVICE + " [" + android.os.Build.MODEL + "/" + android.os.Build.PRODUCT + "]");
        message.append(nl);
        
        return message.toString();
	}

}
