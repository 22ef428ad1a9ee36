package com.ralnevex.rar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen on R.xml.prefs. Values go to the default shared preferences; MainActivity
 * applies them when this screen returns (request 21).
 */
public class SettingsActivity extends PreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setTitle(R.string.st_title);
    addPreferencesFromResource(R.xml.prefs);
  }
}
