/*
 * Lets the user choose a share mode: link, video or nothing. getPageID tells NavigationActivity
 * which page this is. resizeScreenItems scales the title and buttons. initHandlers first shows the
 * mode stored in SettingsManager, then saves every new choice back to it.
 */
package com.dalmezo.zzgram.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.data.SettingsManager;

public class SettingsActivity extends NavigationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
	}

	@Override
	protected int getPageID() {
		return R.id.nav_settings;
	}

	@Override
	protected void resizeScreenItems() {
		setBackgroundResource(R.drawable.gallery_bg,findViewById(R.id.rootView));

		scaleView(findViewById(R.id.shareModeSelector), NO_CHANGE, NO_CHANGE, 5, NO_CHANGE, NO_CHANGE, NO_CHANGE, 5);
		scaleText((TextView)findViewById(R.id.shareTitle), 55);
		scaleView(findViewById(R.id.shareTitle), 60, NO_CHANGE, NO_CHANGE, NO_CHANGE);
		scaleText((TextView)findViewById(R.id.shareVideoBtn), 55);
		scaleText((TextView)findViewById(R.id.shareNothingBtn), 55);
		scaleText((TextView)findViewById(R.id.shareLinkBtn), 55);
		// Button heights are scaled only on SDK versions above 10; on older ones only the text is
		// scaled.
		if(Build.VERSION.SDK_INT > 10 ) {
			scaleView(findViewById(R.id.shareVideoBtn), 60, NO_CHANGE, NO_CHANGE, NO_CHANGE);
			scaleView(findViewById(R.id.shareLinkBtn), 60, NO_CHANGE, NO_CHANGE, NO_CHANGE);
			scaleView(findViewById(R.id.shareNothingBtn), 60, NO_CHANGE, NO_CHANGE, NO_CHANGE);
		}
        findViewById(R.id.shareNothingBtn).setVisibility(View.VISIBLE);

	}

	@Override
	protected void initHandlers() {
		((RadioGroup)findViewById(R.id.shareModeSelector)).clearCheck();
		// The group is cleared and the stored mode checked before the listener is attached, so
		// showing the stored value writes nothing back. An unknown stored mode leaves no button
		// checked.
		if (SettingsManager.getShareMode() == SettingsManager.SHARE_LINK)
			((RadioButton)findViewById(R.id.shareLinkBtn)).setChecked(true);
		if (SettingsManager.getShareMode() == SettingsManager.SHARE_VIDEO)
			((RadioButton)findViewById(R.id.shareVideoBtn)).setChecked(true);
		if (SettingsManager.getShareMode() == SettingsManager.NOTHING_SELECTED)
			((RadioButton)findViewById(R.id.shareNothingBtn)).setChecked(true);
		((RadioGroup)findViewById(R.id.shareModeSelector)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				switch(i) {
					// RadioGroup reports -1 when the selection is cleared; that changes nothing,
					// so the saved mode stays as it was.
					case -1:

					break;
					case R.id.shareLinkBtn:
						SettingsManager.setShareMode(SettingsManager.SHARE_LINK);
					break;
					case R.id.shareVideoBtn:
						SettingsManager.setShareMode(SettingsManager.SHARE_VIDEO);
					break;
					case R.id.shareNothingBtn:
						SettingsManager.setShareMode(SettingsManager.NOTHING_SELECTED);
					break;
				}
			}
		});
	}
}
