/*
 * Base class for the tab pages. It draws a bottom bar of four tabs, with the current page's tab in
 * its focused image. A tap on another tab or the back key ends the page with a RESULT_OK intent
 * that holds "currentPage" and, for tab taps, "requestedPage" plus any params. The caller then
 * opens the next page. setNavigationPrevented can block both paths; an OK dialog with the stored
 * title and message is then shown. onStart also sets RootActivity.started, registers this page
 * with SysUtils and ErrorHandler, and starts analytics tracking, which onStop stops.
 */
package com.dalmezo.zzgram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.data.StorageManager;
import com.dalmezo.zzgram.util.errors.ErrorHandler;
import com.dalmezo.zzgram.util.face.ResizingActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * base page with the bottom navigation bar; navigating finishes the page and
 * returns the requested page to the caller
 * 
 */
public abstract class NavigationActivity extends ResizingActivity {

	/**
	 * This is called from a field initializer while the object is being built, before subclass
	 * fields are set, so it must return a constant such as an R.id value.
	 */
	protected abstract int getPageID();

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Any requested transition is replaced by (0, 0), so page changes have no animation.
		super.overridePendingTransition(0, 0);
	}

	private final int pageID = getPageID();

	protected int[] popUpNavigation = new int[] { R.id.nav_settings,
			R.id.nav_about };

	/**
	 * Stays -1 until navigate records the requested page.
	 */
	protected int navigateTo = -1;

	private HashMap<Integer, Integer> activeNavigation;
	private boolean preventNavigation = false;
	private CharSequence preventMessage = "";
	private CharSequence preventMessageTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Maps each tab id to its focused image; onStart uses it to highlight the tab for pageID.
		activeNavigation = new HashMap<Integer, Integer>();
		activeNavigation.put(R.id.nav_gallery,
				R.drawable.tab_gallery_focused);
		activeNavigation.put(R.id.nav_recorder,
				R.drawable.tab_recorder_focused);
		activeNavigation.put(R.id.nav_settings,
				R.drawable.tab_settings_focused);
		activeNavigation.put(R.id.nav_about, R.drawable.tab_about_focused);
	}

	@Override
	protected void onStart() {
		super.onStart();

		RootActivity.started = true;

		SysUtils.initContext(this);
		ErrorHandler.setDefaultContext(this);

		scaleView(findViewById(R.id.navigation_holder), NO_CHANGE, 130);
		setBackgroundResource(R.drawable.menu,
				findViewById(R.id.navigation_holder));
		// All four tabs get their normal images first, and the current tab is then overwritten
		// with its focused image. That order keeps exactly one tab highlighted.
		scaleView(findViewById(R.id.nav_gallery), 270, 130);
		setSrcResource(R.drawable.tab_gallery_normal,
				(ImageView) findViewById(R.id.nav_gallery));
		scaleView(findViewById(R.id.nav_recorder), 270, 130);
		setSrcResource(R.drawable.tab_recorder_normal,
				(ImageView) findViewById(R.id.nav_recorder));
		scaleView(findViewById(R.id.nav_settings), 270, 130);
		setSrcResource(R.drawable.tab_settings_normal,
				(ImageView) findViewById(R.id.nav_settings));
		scaleView(findViewById(R.id.nav_about), 270, 130);
		setSrcResource(R.drawable.tab_about_normal,
				(ImageView) findViewById(R.id.nav_about));

		setSrcResource(activeNavigation.get(pageID),
				(ImageView) findViewById(pageID));

		View.OnClickListener navClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the current tab are ignored. The clicked flag blocks further taps until
				// navigate resets it.
				if (v.getId() != pageID && ! clicked) {
					clicked = true;
					navigate(v.getId(), null);
				}
			}
		};

		findViewById(R.id.nav_gallery).setOnClickListener(navClick);
		findViewById(R.id.nav_recorder).setOnClickListener(navClick);
		findViewById(R.id.nav_settings).setOnClickListener(navClick);
		findViewById(R.id.nav_about).setOnClickListener(navClick);
		
		try	{
			// Analytics errors are caught and ignored so they never stop the page from starting.
			EasyTracker.getInstance(this).activityStart(this);
		}
		catch (Exception exc) {
			//not critical, do nothing
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try	{
			EasyTracker.getInstance(this).activityStop(this);
		}
		catch (Exception exc) {
			//not critical, do nothing
		}
	}

	/**
	 * Finishes this page and passes the requested page and its parameters back
	 * to the caller, unless navigation is prevented.
	 */
	public void navigate(int toPageID, HashMap<String, Object> params) {
		if (!tryPreventNavigation()) {
			// The "photoURI" temp file is removed whenever the page is actually left through
			// navigate.
			StorageManager.removeTmpFile(this, "photoURI");
			navigateTo = toPageID;
			Intent intent = new Intent();
			intent.putExtra("currentPage", pageID);
			intent.putExtra("requestedPage", toPageID);
			// Integer and Boolean values stay typed, null becomes a null String, and anything else
			// is stored via toString. For example, the gallery's "item_id" value "new" arrives as
			// a String extra.
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getValue() instanceof Integer)
						intent.putExtra(entry.getKey(),
								(Integer) entry.getValue());
					else if (entry.getValue() instanceof Boolean)
						intent.putExtra(entry.getKey(),
								(Boolean) entry.getValue());
					else if (entry.getValue() == null)
						intent.putExtra(entry.getKey(), (String) null);
					else
						intent.putExtra(entry.getKey(), entry.getValue()
								.toString());
				}

			}
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		// This is reset even when navigation was blocked, so the next tab tap can try again.
		clicked = false;
	}

	private boolean clicked = false;
	
	/**
	 * Returns true and shows the title and message in an OK dialog when navigation is prevented;
	 * callers then stay on the page.
	 */
	private boolean tryPreventNavigation() {
		
		boolean result = false;
		if (preventNavigation) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(preventMessageTitle);
			ab.setMessage(preventMessage);
			ab.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								final int id) {
							dialog.cancel();
							dialog.dismiss();
						}
					});
			ab.show();
			result = true;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back also ends with RESULT_OK, but it sets only "currentPage" and no "requestedPage".
		if (!tryPreventNavigation()) {
			Intent intent = new Intent();
			intent.putExtra("currentPage", pageID);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private void onNavigate() {
	}

	/**
	 * Only the flag changes here; the dialog keeps its earlier message and title, which start as
	 * empty strings.
	 */
	public void setNavigationPrevented(boolean prevent) {
		this.preventNavigation = prevent;

	}

	public void setNavigationPrevented(boolean prevent,
			CharSequence message, CharSequence title) {
		this.preventNavigation = prevent;
		this.preventMessage = message;
		this.preventMessageTitle = title;
	}

}
