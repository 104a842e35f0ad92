/*
 * Shows the about page: it lays out and scales the logo, a faded splash image, the text lines and
 * three underlined links, and shows the installed version number. It plugs into the base page
 * through hooks. resizeScreenItems sets sizes, images and texts, and initHandlers wires the links.
 * The links open the store listing, a support mail chooser pre-filled with software and device
 * info, and a share action. getPageID tells the navigation base which bottom tab to highlight and
 * ignore taps on.
 */
package com.dalmezo.zzgram.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.errors.ErrorHandler;

public class AboutActivity extends NavigationActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set here because the base onStart looks up the navigation bar views
		// in it.
		setContentView(R.layout.about_layout);
	}

	@Override
	protected int getPageID() {
		// This id is the tab that is highlighted and whose clicks are ignored by the base
		// navigation handler.
		return R.id.nav_about;
	}

	@Override
	protected void resizeScreenItems() {
		setBackgroundResource(R.drawable.gallery_bg,
				findViewById(R.id.mainContainer));
		// These are raw values passed through scaleLength rather than pixels, e.g. the text
		// block's top padding comes from 160.
		int startX = 50;
		int startY = 160;
		int margin = 50;

		setSrcResource(R.drawable.dalmezo_logo,
				(ImageView) findViewById(R.id.aboutLogo));
		findViewById(R.id.textContainer).setPadding(scaleLength(startX),
				scaleLength(startY), scaleLength(margin), scaleLength(margin));
		// margin / 2 gives 25 on every side of the logo container before scaling.
		findViewById(R.id.logoContainer).setPadding(scaleLength(margin / 2),
				scaleLength(margin / 2), scaleLength(margin / 2),
				scaleLength(margin / 2));

		scaleText((TextView) findViewById(R.id.txtTitle), 70);

		// Only the second value, 15, is set; the other three pass NO_CHANGE and leave those
		// dimensions as they are.
		scaleView(findViewById(R.id.txtVersion), NO_CHANGE, 15, NO_CHANGE,
				NO_CHANGE);
		scaleText((TextView) findViewById(R.id.txtVersion), 40);

		scaleView(findViewById(R.id.txtDeveloper), NO_CHANGE, 60, NO_CHANGE,
				NO_CHANGE);
		scaleText((TextView) findViewById(R.id.txtDeveloper), 65);

		scaleView(findViewById(R.id.txtCompany), NO_CHANGE, 15, NO_CHANGE,
				NO_CHANGE);
		scaleText((TextView) findViewById(R.id.txtCompany), 40);

		scaleView(findViewById(R.id.txtLink), NO_CHANGE, 15, NO_CHANGE, NO_CHANGE);
		scaleText((TextView) findViewById(R.id.txtLink), 40);

		scaleView(findViewById(R.id.lnkSupport), NO_CHANGE, 50, NO_CHANGE,
				NO_CHANGE);
		scaleText((TextView) findViewById(R.id.lnkSupport), 40);

		scaleView(findViewById(R.id.lnkRate), NO_CHANGE, 15, NO_CHANGE, NO_CHANGE);
		scaleText((TextView) findViewById(R.id.lnkRate), 40);

		scaleView(findViewById(R.id.lnkShare), NO_CHANGE, 15, NO_CHANGE, NO_CHANGE);
		scaleText((TextView) findViewById(R.id.lnkShare), 40);

		scaleText((TextView) findViewById(R.id.txtCopyright), 30);

		// If the package lookup fails, the exception is swallowed and the label ends with "?".
		String versionNumber = "?";
		try {
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		((TextView) findViewById(R.id.txtVersion))
				.setText(getText(R.string.about_app_with_version) + " "
						+ versionNumber);

		scaleView(findViewById(R.id.aboutLogo), 312, 86);

		setSrcResource(R.drawable.splashscreen_logo,
				(ImageView) findViewById(R.id.splashLogo));
		scaleView(findViewById(R.id.splashLogo), 1080, 1200, 0, 0, 20, 20, 0);

		// On API levels below 11 the splash drawable's alpha is set directly to 15 out of 255, and
		// only when the image has a drawable.
		if (Build.VERSION.SDK_INT < 11
				&& ((ImageView) findViewById(R.id.splashLogo)).getDrawable() != null)
			((ImageView) findViewById(R.id.splashLogo)).getDrawable().setAlpha(
					15);

		// Each link label is underlined over its full length; the same variable is reused for all
		// three labels.
		SpannableString spanString = new SpannableString(
				getText(R.string.about_rate_text));
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		((TextView) findViewById(R.id.lnkRate)).setText(spanString);

		spanString = new SpannableString(getText(R.string.about_support_text));
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		((TextView) findViewById(R.id.lnkSupport)).setText(spanString);

		spanString = new SpannableString(getText(R.string.about_share_text));
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		((TextView) findViewById(R.id.lnkShare)).setText(spanString);
	}

	@Override
	protected void initHandlers() {

		findViewById(R.id.lnkRate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The market: URI is handled by an installed store app; if none can handle it,
				// ActivityNotFoundException is caught and a toast is shown instead.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AboutActivity.this,
							getString(R.string.error_market_app),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.lnkSupport).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message/rfc822 type asks for mail apps. The body starts with three blank
				// lines, followed by software and device info, leaving room for the user's text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getText(R.string.support_mail)
								.toString() });
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getText(R.string.customer_subject));
				intent.putExtra(
						Intent.EXTRA_TEXT,
						"\n\n\n" + ErrorHandler.getSoftwareInfo(AboutActivity.this)
								+ ErrorHandler.getDeviceInfo());
				try {
					// The intent is wrapped in a chooser titled with the support link text; if no
					// app can take it, an error toast is shown.
					startActivity(Intent.createChooser(intent,
							getText(R.string.about_support_text)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AboutActivity.this,
							getString(R.string.error_mail_app),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		findViewById(R.id.lnkShare).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing is delegated to SysUtils, which gets the landing link, the share text
				// and the share subject.
				SysUtils.shareLink(AboutActivity.this,
						getString(R.string.zzgram_landing),
						getString(R.string.about_share_text),
						getText(R.string.about_share_subject));
			}
		});

	}
}
