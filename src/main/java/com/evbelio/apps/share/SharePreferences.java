package com.evbelio.apps.share;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences screen opened from the main menu; Share reads its values on resume.
 */
public class SharePreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pref_include_link checkbox that Share reads on resume comes from this file.
		addPreferencesFromResource(R.xml.preferences);
	}
}
