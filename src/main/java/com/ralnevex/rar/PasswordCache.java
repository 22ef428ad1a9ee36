package com.ralnevex.rar;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;

// Passwords by archive or file name for a limited time, and one remembered password for all.
public class PasswordCache
{
  // GetPassword's "resrempsw": 0 do not remember, REMEMBER_SESSION keep until reset().
  public static final int REMEMBER_SESSION=1;

  private static PasswordCache instance;

  private static class Entry
  {
    char[] psw;
    long expires;
  }

  private final HashMap<String,Entry> entries=new HashMap<String,Entry>();
  private char[] remembered;

  public static synchronized PasswordCache getInstance()
  {
    if (instance==null)
      instance=new PasswordCache();
    return instance;
  }


  // A copy of the password for this name, or the remembered one; null when none or expired.
  public synchronized char[] getPassword(String name)
  {
    Entry e=entries.get(name);
    if (e!=null && SystemClock.elapsedRealtime()>=e.expires)
    {
      entries.remove(name);
      Arrays.fill(e.psw,'\0');
      e=null;
    }
    char[] psw=e!=null ? e.psw:remembered;
    return psw==null ? null:psw.clone();
  }


  public synchronized void addPassword(String name,char[] psw,long lifetimeMs)
  {
    Entry e=new Entry();
    e.psw=psw.clone();
    e.expires=SystemClock.elapsedRealtime()+lifetimeMs;
    entries.put(name,e);
  }


  public synchronized void remember(char[] psw,int mode)
  {
    if (mode==REMEMBER_SESSION)
      remembered=psw.clone();
  }


  public synchronized void reset()
  {
    for (Entry e:entries.values())
      Arrays.fill(e.psw,'\0');
    entries.clear();
    if (remembered!=null)
      Arrays.fill(remembered,'\0');
    remembered=null;
  }
}
