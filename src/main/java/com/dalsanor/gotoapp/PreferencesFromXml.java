/*
 * Shows the settings screen defined in R.xml.preferences; PreferenceActivity stores each change in
 * the default shared preferences.
 */
package com.dalsanor.gotoapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalsanor.gotoapp.main.R;

public class PreferencesFromXml extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
