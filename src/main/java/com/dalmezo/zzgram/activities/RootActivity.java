/*
 * Serves as the launch screen and then as the hub that opens every other page. onCreate sets up
 * error dialog texts, gives SysUtils its context, starts the Tapjoy, AppFlood and redeem SDKs, and
 * initialises SettingsManager, so that onStart can read settings. onStart does its work once per
 * process, guarded by the static started flag. It clears the old cache, counts starts, unpacks the
 * bundled samples until that has finished once, and then either shows the licence dialog or opens
 * the list screen after a short delay. Each child screen is started with request code 1, so its
 * result returns to onActivityResult, which starts the page that result asks for.
 */
package com.dalmezo.zzgram.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.appflood.AppFlood;
import com.google.analytics.tracking.android.EasyTracker;
import com.tapjoy.TapjoyConnect;
import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.async.AsyncSamplesUnpacker;
import com.dalmezo.zzgram.util.data.Logger;
import com.dalmezo.zzgram.util.data.SettingsManager;
import com.dalmezo.zzgram.util.data.StorageManager;
import com.dalmezo.zzgram.util.errors.ErrorHandler;
import com.dalmezo.zzgram.util.face.ResizingActivity;
import com.dalmezo.zzgram.util.tracking.AppRedeemSDK;

public class RootActivity extends ResizingActivity {


	/**
	 * Static, so the flag outlives this instance: if RootActivity is created again in the same
	 * process, its onStart skips the splash work.
	 */
	public static boolean started = false;
	public static boolean versionChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_layout);
		// These defaults let later error dialogs open with this activity as context and with
		// localised button texts.
		ErrorHandler.setDefaultContext(getBaseContext(), this);
		ErrorHandler.setDefaultTitle(getText(R.string.errorDialogTitle).toString());
		ErrorHandler.setReportButtonTitle(getText(R.string.reportButtonTitle).toString());
		ErrorHandler.setCancelButtonTitle(getText(R.string.cancelButtonTitle).toString());
		ErrorHandler.setMessageBorder(getText(R.string.reportText).toString());
		// SysUtils keeps this activity as its shared static context and opens its preferences; its
		// device ID and network helpers need this call first.
		SysUtils.initContext(this);
        AppRedeemSDK.initialize(this);
        // A failure to start an SDK is only printed, so the splash still opens.
        try {
            TapjoyConnect.requestTapjoyConnect(this, getText(R.string.tapJoy_key).toString(), getText(R.string.tapJoy_secrete).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppFlood.initialize(this, "YOUR_APPFLOOD_APP_KEY", "YOUR_APPFLOOD_SECRET_KEY", 255);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingsManager.init(this);

    }

	@Override
	protected void onStart() {
		super.onStart();
		if (!started) {
			StorageManager.removeOldCache(this);
			SettingsManager.changeStartsCounter();
            // The flag is set only in onPostExecute, so if unpacking stops before it finishes, it
            // runs again on the next start.
            if (SettingsManager.isUnpacked() == false ) {
                AsyncSamplesUnpacker atask = new AsyncSamplesUnpacker(this, R.raw.copmplete_samples) {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        SettingsManager.setUnpacked();
                    }
                };
                atask.execute();
            }



			// The dialog cannot be cancelled, so the user has to agree or decline.
			if (SettingsManager.isFirstRun()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView message = new TextView(this);
                    message.setTextColor(getResources().getColor(R.color.unchangeble));
                    message.setHighlightColor(message.getCurrentTextColor());
                Spannable text = new SpannableString(getText(R.string.licenceMessage));
                Linkify.addLinks(text, Linkify.WEB_URLS);
                message.setText(getText(R.string.licenceMessage));
                message.setMovementMethod(LinkMovementMethod.getInstance());
                message.setLinksClickable(true);
                message.setSelectAllOnFocus(false);
				builder.setTitle(getText(R.string.licenceTitle))
					   .setMessage(text)
					   .setCancelable(false)
					   .setNegativeButton(getText(R.string.declineLicence), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
							   dialog.dismiss();
							 	// Declining ends the process without calling firstRuned, so the
							 	// licence dialog appears again on the next launch.
							 	finish();
							 	System.exit(0);

						   }
					   })
					   .setPositiveButton(getText(R.string.agreeLicence), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
							   dialog.dismiss();
							   // First run is marked done before the list screen opens; the
							   // licence is not asked for again.
							   SettingsManager.firstRuned();
							   AppRedeemSDK.registerEngagement(0);
							   runFirstActivity();
						   }
					   });
				final AlertDialog userAgree = builder.create();

				userAgree.show();
                // make links in the licence text clickable
                try {
                    // The message view only exists after show(); if it cannot be found, the dialog
                    // still works but its links do not respond to taps.
                    TextView tv = (TextView) userAgree.getWindow().findViewById(android.R.id.message);
                    if (tv != null) {
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setLinksClickable(true);
                    }
                } catch (Exception e) {
                }


			} else {
				// On later starts the splash stays up for 1500 ms and then opens the list screen.
				findViewById(R.id.rootView).postDelayed(new Runnable() {
					@Override
					public void run() {
						runFirstActivity();
					}
				}, 1500);
			}
			// This is set as soon as the dialog or the delayed start is scheduled, not when the
			// user answers, so returning to this activity does not run the splash again.
			started = true;
			EasyTracker.getInstance(this).activityStart(this);
		}

	}





	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}

    @Override
    protected void onPause() {
        super.onPause();
        TapjoyConnect.getTapjoyConnectInstance().appPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TapjoyConnect.getTapjoyConnectInstance().appResume();
    }

    /**
     * Request code 1 sends the result back to onActivityResult, which decides the next page.
     */
    private void runFirstActivity() {
		Intent requestedActivity = new Intent(getApplicationContext(), ListActivity.class);
		startActivityForResult(requestedActivity,1);
	}

	@Override
	protected void resizeScreenItems() {
		setBackgroundResource(R.drawable.splashscreen_bg,findViewById(R.id.rootView));
		setSrcResource(R.drawable.dalmezo_logo,(ImageView)findViewById(R.id.dalmezoLogo));
		scaleView(findViewById(R.id.dalmezoLogo),312, 86, 0, 0, 20, 20, 0);
		setSrcResource(R.drawable.splashscreen_logo,(ImageView)findViewById(R.id.splashLogo));
		scaleView(findViewById(R.id.splashLogo),1080, 1200, 0, 0, 20, 20, 0);
	}

	/**
	 * The splash screen has no controls, so there are no handlers to set.
	 */
	@Override
	protected void initHandlers() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If data is null, for example when a child closes without a result, nothing is started
		// and this screen stays visible.
		started = true;
		if (data != null) {
			// With no extras, currentPage defaults to the gallery id and requestedPage to 0. So if
			// the gallery returns with no request, the app exits.
			int currentPage = data.getIntExtra("currentPage", R.id.nav_gallery);
			int requestedPage = data.getIntExtra("requestedPage", 0);

			Logger.write("RootActivity Navigation","current Page"+String.valueOf(currentPage));
			Logger.write("RootActivity Navigation","requestedPage"+String.valueOf(requestedPage));

			if (requestedPage == 0 && currentPage == R.id.nav_gallery) {
				finish();
				System.exit(0);
			} else {
				Intent requestedActivity;
				// Any other value, including 0 sent from a page that is not the gallery, falls
				// through to ListActivity. For example, a settings screen that returns
				// requestedPage nav_about opens AboutActivity.
				switch (requestedPage) {
					case R.id.nav_recorder:
						requestedActivity = new Intent(getApplicationContext(), RecorderActivity.class);
						break;
					case R.id.nav_settings:
						requestedActivity = new Intent(getApplicationContext(), SettingsActivity.class);
						break;
					case R.id.nav_about:
						requestedActivity = new Intent(getApplicationContext(), AboutActivity.class);
						break;
					default:
						Logger.write("RootActivity Navigation","gallery start"+String.valueOf(requestedPage));
						requestedActivity = new Intent(getApplicationContext(), ListActivity.class);
				}
				// All extras are passed on, including currentPage and requestedPage, so the next
				// page gets the same data.
				if (data.getExtras() != null) {
					requestedActivity.putExtras(data.getExtras());
				}
				// Request code 1 again, so RootActivity stays underneath as the router for every
				// return.
				startActivityForResult(requestedActivity,1);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
