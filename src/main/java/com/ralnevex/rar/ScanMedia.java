package com.ralnevex.rar;

import android.media.MediaScannerConnection;

// Tells the media scanner about new or changed files.
public class ScanMedia
{
  public static void scanMedia(String[] paths)
  {
    if (paths.length>0)
      MediaScannerConnection.scanFile(App.ctx(),paths,null,null);
  }
}
