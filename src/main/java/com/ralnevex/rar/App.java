/*
 * Application subclass that stores itself in a static field during onCreate, so that ctx() can
 * reach it globally, and it holds fields shared across screens.
 */
package com.ralnevex.rar;

import android.app.Application;
import android.net.Uri;

import java.util.ArrayList;

public class App extends Application
{
  private static App appContext;

  public Uri extCardUri;

  ArrayList arcList;

  ArrayList arcListResult;

  ArrayList fileList;

  // Set when a native library failed to load.
  public boolean libLoadError;

  @Override
  public void onCreate()
  {
    super.onCreate();
    appContext=this;
  }

  /**
   * Returns null until onCreate has run.
   */
  public static App ctx()
  {
    return appContext;
  }
}
