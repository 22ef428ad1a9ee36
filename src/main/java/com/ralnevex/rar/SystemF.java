/*
 * Helpers shared by the activities. They provide the default shared preferences through the app
 * context and pick each activity's theme from the "prefs_theme" setting and the screen kind. The
 * rest covers the clipboard, available memory and an end-of-operation beep, a symbolic link check,
 * and storing string lists in preferences as a count and indexed entries.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// System and preference helpers.
public class SystemF
{
  /**
   * Indexed by the theme kind, so both arrays keep the order normal, main, dialog, about.
   */
  private static final int[] LIGHT_THEMES={R.style.RarTheme_Light_Normal,R.style.RarTheme_Light_Main,
                                           R.style.RarTheme_Light_Dialog,R.style.RarTheme_Light_About};
  private static final int[] DARK_THEMES={R.style.RarTheme_Dark_Normal,R.style.RarTheme_Dark_Main,
                                          R.style.RarTheme_Dark_Dialog,R.style.RarTheme_Dark_About};
  /**
   * Created on the first alarm and then reused; alarm is synchronized around it.
   */
  private static ToneGenerator toneGenerator;

  public static SharedPreferences getSharedPref()
  {
    return PreferenceManager.getDefaultSharedPreferences(App.ctx());
  }


  // Kinds: 0 normal, 1 main (no window action bar), 2 dialog, 3 about.
  public static void setTheme(Activity activity,int kind)
  {
    // A kind outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    activity.setTheme((isLightTheme() ? LIGHT_THEMES:DARK_THEMES)[kind]);
  }


  public static boolean isLightTheme()
  {
    // Only "1" selects the dark theme; a missing value defaults to "0", which is light.
    return !getSharedPref().getString("prefs_theme","0").equals("1");
  }


  public static void copyToClipboard(String text)
  {
    ClipboardManager cm=(ClipboardManager)App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
    cm.setPrimaryClip(ClipData.newPlainText("",text));
  }


  public static int getCpuNumber()
  {
    return Runtime.getRuntime().availableProcessors();
  }


  // Available system memory in bytes.
  public static long getFreeMem()
  {
    ActivityManager am=(ActivityManager)App.ctx().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    return mi.availMem;
  }


  // A short beep when a long operation ends.
  public static synchronized void alarm()
  {
    if (toneGenerator==null)
      toneGenerator=new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);
    // The beep lasts 200 ms.
    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP,200);
  }


  public static boolean isPathWritable(String path)
  {
    return new File(path).canWrite();
  }


  // True when the canonical path differs from the path through the canonical parent.
  public static boolean isSymlink(File file)
  {
    try
    {
      File parent=file.getParentFile();
      // Resolving only the parent isolates the last name: when the parent is canonical already, a
      // difference can come only from the file itself being a link.
      File inParent=parent==null ? file:new File(parent.getCanonicalFile(),file.getName());
      return !inParent.getCanonicalFile().equals(inParent.getAbsoluteFile());
    }
    catch (IOException e)
    {
      // A path that cannot be resolved is reported as not a link.
      return false;
    }
  }


  // A list is kept as key+"Count" and key+index entries.
  public static ArrayList<String> prefStringsRead(SharedPreferences sp,String key)
  {
    // With key "Prof" and two entries, the values are "ProfCount"=2, "Prof0" and "Prof1".
    int count=sp.getInt(key+"Count",0);
    ArrayList<String> list=new ArrayList<String>(count);
    for (int I=0;I<count;I++)
      list.add(sp.getString(key+I,""));
    return list;
  }


  public static void prefStringsSave(SharedPreferences.Editor ed,String key,ArrayList list)
  {
    // Entries past the new count stay stored, but the count keeps prefStringsRead from reading
    // them.
    ed.putInt(key+"Count",list.size());
    for (int I=0;I<list.size();I++)
      ed.putString(key+I,(String)list.get(I));
  }
}
