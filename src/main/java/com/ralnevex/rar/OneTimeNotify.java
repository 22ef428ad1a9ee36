/*
 * Shows a warning dialog once per message type. A flag stored under "OneTimeNotify" plus the
 * type's name in shared preferences keeps it from showing again.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.SharedPreferences;

// Messages shown only once, remembered in preferences.
public class OneTimeNotify
{
  public enum MsgType
  {
    EXTERNAL_CARD
  }

  public static void show(Activity activity,MsgType type)
  {
    SharedPreferences sp=SystemF.getSharedPref();
    String key="OneTimeNotify"+type.name();
    if (sp.getBoolean(key,false))
      return;
    // The flag is stored before the dialog is shown.
    sp.edit().putBoolean(key,true).apply();
    DlgFragment.infoMsg(activity,R.string.warning,StrF.st(R.string.ext_card_home_notify),0);
  }
}
