/*
 * Static helpers that share one context and one private preferences file, both set by initContext,
 * which must be called before the context-based methods. getDeviceID finds an ID in a set order:
 * the stored value, then the IMEI, then a SHA-1 hash of device properties. It saves the first
 * result so later calls return the same ID. The file also has small array and range checks, a
 * plain-text share chooser, a network check, in-place byte reversal, and a search of the installed
 * share targets.
 */
package com.dalmezo.zzgram.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dalmezo.zzgram.util.data.Sha1;

import java.util.List;

public class SysUtils {

	/**
	 * Null until initContext runs. getIMEI and isNetworkConnected catch the resulting failure, but
	 * isFacebookAvailable and createDeviceID's context lookups need it set.
	 */
	protected static Context context;

	public static void initContext(Context ctx) {
		context = ctx;
        settings = ctx.getSharedPreferences("ZZAPI_EXCHANGE", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
	}

	protected static SharedPreferences settings;
	protected static SharedPreferences.Editor settingsEditor;

	/**
	 * Joins build fields and the Android ID, plus the Wi-Fi MAC and Bluetooth address when they can
	 * be read, and returns their SHA-1 hash. A failed read just leaves that part out.
	 */
	protected static String createDeviceID() {
		StringBuilder androidUUID = new StringBuilder();
		androidUUID.append(android.os.Build.BOARD);
		androidUUID.append(android.os.Build.BRAND);
		androidUUID.append(android.os.Build.CPU_ABI);
		androidUUID.append(android.os.Build.DEVICE);
		androidUUID.append(android.os.Build.DISPLAY);
		androidUUID.append(android.os.Build.HOST);
		androidUUID.append(android.os.Build.ID);
		androidUUID.append(android.os.Build.MANUFACTURER);
		androidUUID.append(android.os.Build.MODEL);
		androidUUID.append(android.os.Build.PRODUCT);
		androidUUID.append(android.os.Build.TAGS);
		androidUUID.append(android.os.Build.TYPE);
		androidUUID.append(android.os.Build.USER);
		// Without a context the Android ID is left out, so the hash rests on build fields and the
		// Bluetooth address alone.
		if (context != null)
			androidUUID.append(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		try {
			if (context != null)
				androidUUID.append(((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
		} catch (Exception e) {
		}
		try {
			androidUUID.append(BluetoothAdapter.getDefaultAdapter().getAddress());
		} catch (Exception e) {
		}

		return Sha1.getHash(androidUUID.toString());
	}

	/**
	 * If settings was never initialised, nothing is stored and each call builds the ID again.
	 */
	public static String getDeviceID() {
		String uid = null;

		if (settings != null && settings.contains("zz_androidUUID"))
			uid = settings.getString("zz_androidUUID", "");
		if (uid == null) {
			uid = getIMEI();
		}

		if (uid == null) {
			uid = createDeviceID();
		}
		// The ID is written only when the key is absent, so once saved it is not replaced, even if
		// the IMEI later becomes readable.
		if (settings != null && !settings.contains("zz_androidUUID")) {
			settingsEditor.putString("zz_androidUUID", uid);
			settingsEditor.commit();
		}
		return uid;
	}

	public static String getIMEI() {
		String deviceId = null;
		// Any failure, such as a null context or a denied permission, is caught and gives null,
		// which sends getDeviceID on to createDeviceID.
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mTelephonyMgr.getDeviceId();
		} catch (Exception e) {
		} catch (Throwable e) {
		}
		return deviceId;
	}


	public static boolean isBetween(int searched, int from, int to) {
		// Both ends are inclusive: isBetween(5, 1, 5) is true, and any from greater than to gives
		// false.
		return ((searched) >= (from) && (searched) <= (to));
	}

	public static boolean inArray(String searched, String[] array) {
		boolean result = false;
		for (int i = 0; i < array.length; i++) {
			// equals is called on each element, so a null element throws; a null searched value
			// just gives false, and an empty array gives false.
			if (array[i].equals(searched)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean inArray(int searched, int[] array) {
		boolean result = false;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == searched) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Uses the context passed in, not the shared one. The URL goes in as text and the description
	 * as subject. If no app can handle the chooser, nothing happens.
	 */
	public static void shareLink(Context context, CharSequence shareUrl, CharSequence title, CharSequence description) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, description);
		try {
			context.startActivity(Intent.createChooser(share, title));
		} catch (android.content.ActivityNotFoundException ex) {
		}
	}

	public static boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Returns true whenever an active network is reported. A missing context or any other
			// failure gives false.
			return ni != null;
		} catch (Exception e) {
		}
		return false;
	}

	static public byte[] bytesReverse(byte[] result) {
		byte stash;
		if (result == null) {
			result = null;
		} else {
			// Swaps the two ends in place, moving inward: [1,2,3,4] becomes [4,3,2,1], and with an
			// odd length the middle item stays put. The same array is returned.
			for (int i = 0, j = result.length - 1; j > i; j--, i++) {
				stash = result[j];
				result[j] = result[i];
				result[i] = stash;
			}
		}
		return result;
	}

	public static boolean isFacebookAvailable() {
		boolean facebookAppFound = false;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, "Test; please ignore");
		share.setType("text/plain");

		List<ResolveInfo> activityList = context.getApplicationContext().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY );
		for (final ResolveInfo app : activityList) {

			ActivityInfo activity=app.activityInfo;
			// Every plain-text send target is checked; the result is true if any activity's class
			// name contains this provider name.
			if (activity.name.contains("com.facebook.katana.provider.AttributionIdProvider")) {
				facebookAppFound=true;
			}
		}
		return facebookAppFound;
	}
}
