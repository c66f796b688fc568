/*
 * Shows the wallpaper's settings screen, built from the preferences declared in the prefs XML
 * resource.
 */
package com.velmeno.superflatclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SuperFlatClockSettings extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
