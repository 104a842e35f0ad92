/*
 * Shows the gallery page: a header and then a list of recorded items filled by a ThumbsAdapter
 * that is rebuilt on each start. Tapping an item with a positive id navigates to the recorder with
 * that item's media paths, share link and converted id. Any other id clears the temporary image,
 * sound and current id and opens the recorder for a new item. onStart also shows the tutorial
 * overlay until it counts as run, and offers a rate dialog when the starts counter is zero. Once
 * per process, guarded by RootActivity.versionChecked, it asks the server whether an update is
 * needed. Any touch on the list clears GalleryManager's pending deletion.
 */
package com.dalmezo.zzgram.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.TutorialController;
import com.dalmezo.zzgram.util.async.AsyncTaskResult;
import com.dalmezo.zzgram.util.data.GalleryListItem;
import com.dalmezo.zzgram.util.data.GalleryManager;
import com.dalmezo.zzgram.util.data.SettingsManager;
import com.dalmezo.zzgram.util.data.StorageManager;
import com.dalmezo.zzgram.util.data.ThumbsAdapter;
import com.dalmezo.zzgram.util.errors.ErrorHandler;
import com.dalmezo.zzgram.util.net.Request;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * gallery page, shows the list of recorded items
 * 
 */
public class ListActivity extends NavigationActivity {

	/**
	 * Guards the header setup in onCreate so the header view is added to the list only once.
	 */
	private boolean initialized = false;

	/**
	 * list adapter for gallery items
	 */
	private ThumbsAdapter thumbs;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		ListView listView = (ListView) findViewById(R.id.thumbsGrid);
		scaleView(listView, 0, 120, 0, 10);
		if (!initialized) {
			View header = View.inflate(this, R.layout.list_header_layout, null);
			listView.addHeaderView(header);
			// INVISIBLE hides the logo but still lays it out; scaleView then gives it a 0 by 0
			// size.
			header.findViewById(R.id.zzLogo).setVisibility(View.INVISIBLE);
			scaleView(header.findViewById(R.id.zzLogo), 0, 0);
			initialized = true;
			header.findViewById(R.id.headerContainer).setPadding(0,
					scaleLength(15), 0, scaleLength(15));
		}

		// Every touch on the list first clears any pending deletion. Returning false lets the list
		// still handle the event, so scrolling and row clicks work as usual.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				GalleryManager.clearDeletion();
				return false;
			}
		});

	}

	@Override
	protected int getPageID() {
		return R.id.nav_gallery;
	}

	@Override
	protected void resizeScreenItems() {
		scaleText((TextView) findViewById(R.id.tutorial_openZZ), 55);
		scaleText((TextView) findViewById(R.id.tutorial_killZZ), 55);

		// Both tutorial labels share the first value 280 and differ in the last, 380 versus 150.
		scaleView(findViewById(R.id.tutorial_openZZ), 280, NO_CHANGE,
				NO_CHANGE, 380);
		scaleView(findViewById(R.id.tutorial_killZZ), 280, NO_CHANGE,
				NO_CHANGE, 150);

		setBackgroundResource(R.drawable.gallery_bg,
				findViewById(R.id.rootView));
	}

	@Override
	protected void initHandlers() {
		// Tapping anywhere on the tutorial overlay hides it again.
		findViewById(R.id.galleryTutorial).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.galleryTutorial).setVisibility(
								View.INVISIBLE);
					}
				});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The overlay is made visible on each start while TutorialController reports
		// "listTutorial" as not run.
		if (!TutorialController.isRun("listTutorial")) {
			findViewById(R.id.galleryTutorial).setVisibility(View.VISIBLE);
		}

		// A new adapter is built on every start and set on the list below, with the row click
		// handler attached before it is set.
		thumbs = new ThumbsAdapter(ListActivity.this, R.layout.gallery_item);

		thumbs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each row's tag holds its GalleryListItem. All values put in the map reach
				// navigate, which turns anything that is not an Integer, Boolean or null into a
				// String.
				GalleryListItem itemHolder = (GalleryListItem) view.getTag();
				int id = itemHolder.getId();

				HashMap<String, Object> map = new HashMap<String, Object>();
				if (id > 0) {

					map.put("sound_path", GalleryManager.getSoundPath(id));
					map.put("image_path",
							GalleryManager.getPhotoPath(id));
					map.put("video_path",
							GalleryManager.getVideoPath(id));
					map.put("share_link",
							GalleryManager.getShareLink(id));
					map.put("item_id", GalleryManager.convertId(id));
				} else {
					map.put("item_id", "new");
					// For a new item, the leftover temp image.jpg and sound.wav and the stored
					// current id are removed before the recorder opens.
					StorageManager.removeTmpFile(ListActivity.this, "image.jpg");
					StorageManager.removeTmpFile(ListActivity.this, "sound.wav");
					StorageManager.removeCurrentID(ListActivity.this);
				}
				navigate(R.id.nav_recorder, map);

			}
		});

		// If setting the adapter fails, the error is reported through ErrorHandler instead of
		// crashing the page.
		try {
			((ListView) findViewById(R.id.thumbsGrid)).setAdapter(thumbs);
		} catch (Exception exc) {
			ErrorHandler.reportError(this, "Gallery loading...", exc);
		}

		// The counter is changed before the dialog is built. "Rate" sits on the negative button
		// and opens the store; "no thanks" sits on the positive button and only closes the dialog.
		if (SettingsManager.getStartsCounter() == 0) {
			SettingsManager.changeStartsCounter();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getText(R.string.rateUsTitle))
					.setMessage(getText(R.string.rateUsMessage))
					.setCancelable(false)
					.setNegativeButton(getText(R.string.rate),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										final int id) {
									Uri uri = Uri.parse("market://details?id="
											+ getPackageName());
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW, uri);
									try {
										startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												ListActivity.this,
												getString(R.string.error_market_app),
												Toast.LENGTH_LONG).show();
									}
									// The dialog is cancelled and then dismissed, after the store
									// launch or the error toast.
									dialog.cancel();
									dialog.dismiss();
								}
							})
					.setPositiveButton(getText(R.string.noThanks),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										final int id) {
									dialog.cancel();
									dialog.dismiss();
								}
							});
			AlertDialog rateDialog = builder.create();
			rateDialog.show();
		}

		// The static flag is set before the request starts, so the check runs at most once per
		// process even if the request or parsing fails.
		if (!RootActivity.versionChecked) {
			RootActivity.versionChecked = true;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				// The URL is api_server_url plus a path ending in "cv:" followed by the installed
				// versionName and a slash.
				Request versionChecker = new Request(
						getString(R.string.api_server_url) + "avc/version/check/cv:"
								+ pInfo.versionName + "/") {

					@Override
					protected void onPostExecute(
							AsyncTaskResult<String> taskResult) {
						try {
							// The reply is expected to be JSON with a boolean "result" and a
							// "response" object holding "needUpdate" and "currentVersion". A
							// missing key or a parse error falls into the catch below, and no
							// dialog is shown.
							JSONObject jsonRoot = new JSONObject(taskResult
									.getResult());
							if (jsonRoot.getBoolean("result")) {
								JSONObject response = jsonRoot
										.getJSONObject("response");
								if (response.getBoolean("needUpdate")) {
									AlertDialog.Builder updateVerifier = new AlertDialog.Builder(
											ListActivity.this);
									// The dialog message fills response's "currentVersion" into
									// the format string.
									updateVerifier
											.setTitle(
													getString(R.string.update_dialog_ritle))
											.setMessage(
													String.format(
															getString(R.string.update_dialog_message),
															response.getString("currentVersion")))
											.setCancelable(false)
											.setNegativeButton(
													getString(R.string.update_dialog_later),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																final int id) {
															dialog.cancel();
															dialog.dismiss();
														}
													});
									updateVerifier
											.setPositiveButton(
													getString(R.string.update_dialog_market),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																final int id) {
															Uri uri = Uri
																	.parse("market://details?id="
																			+ getPackageName());
															Intent goToMarket = new Intent(
																	Intent.ACTION_VIEW,
																	uri);
															try {
																startActivity(goToMarket);
															} catch (ActivityNotFoundException e) {
																Toast.makeText(
																		ListActivity.this,
																		getString(R.string.error_market_app),
																		Toast.LENGTH_LONG)
																		.show();
															}
														}
													});
									AlertDialog updateDialog = updateVerifier
											.create();
									updateDialog.show();
								}
							}
						} catch (Exception exc) {
							// Failed to do it - ignore it
						}
					}

				};
				// execute starts the request; the reply is handled in onPostExecute above.
				// Failures while building the request are ignored.
				versionChecker.execute();
			} catch (Exception exc) {
				// Failed to do it - ignore it
			}
		}
	}

}
