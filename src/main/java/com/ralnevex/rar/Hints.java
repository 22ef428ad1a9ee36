package com.ralnevex.rar;

import android.content.SharedPreferences;
import android.widget.Toast;

// Hints shown as toasts a limited number of times, counted in preferences.
public class Hints
{
  public static final int HINT_LONG_PRESS_TO_CLOSE=0;

  public static void showHint(int textId,int hint,int maxCount)
  {
    SharedPreferences sp=SystemF.getSharedPref();
    String key="HintCount"+hint;
    int count=sp.getInt(key,0);
    if (count>=maxCount)
      return;
    sp.edit().putInt(key,count+1).apply();
    Toast.makeText(App.ctx(),textId,Toast.LENGTH_LONG).show();
  }
}
