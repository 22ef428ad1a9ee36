/*
 * Sets a row icon by kind: up folder, folder, archive, picture or other file. For pictures outside
 * archives, when thumbnails are on, a scaled-down bitmap is decoded on one background thread,
 * cached by path and set on the view only if its tag still names that path. While background work
 * is disabled, views wait in a pending list and start when it is enabled again; a new generation
 * after activity recreation drops results still in flight.
 */
package com.ralnevex.rar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Row icons by kind; picture thumbnails are decoded on a background thread.
public class GetIcon
{
  private static GetIcon instance;
  /**
   * Decoding halves the picture while both sides stay at least this many pixels.
   */
  private static final int THUMB_SIZE=64;
  private static final List<String> PICTURES=Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

  private boolean thumbnails=true;
  private boolean disabled;
  // Results made for an older activity are dropped.
  private int generation;
  /**
   * Holds the last 100 thumbnails, counted by entries.
   */
  private final LruCache<String, Bitmap> cache=new LruCache<>(100);
  private final ArrayList<ImageView> pending=new ArrayList<>();
  /**
   * One thread, so pictures decode one at a time in request order.
   */
  private final ExecutorService executor=Executors.newSingleThreadExecutor();

  public static synchronized GetIcon getInstance()
  {
    if (instance==null)
      instance=new GetIcon();
    return instance;
  }

  public void setConfig()
  {
    thumbnails=SystemF.getSharedPref().getBoolean("prefs_thumbnails", true);
  }

  // While disabled, thumbnails wait in pending and start when enabled again.
  public void setDisableBackground(boolean disable)
  {
    disabled=disable;
    if (!disable)
    {
      for (ImageView v : pending)
        start(v);
      pending.clear();
    }
  }

  public void onActivityRecreate()
  {
    // Results begun before this no longer match the generation and are ignored.
    generation++;
    pending.clear();
    cache.evictAll();
  }

  void setIcon(ImageView v, FileListBase list, ListItem li)
  {
    // Clears the path a recycled view was waiting for, so an older thumbnail cannot land on it.
    v.setTag(null);
    int res;
    if (li.isDummy())
      res=R.drawable.ic_updir;
    else if (li.dir)
      res=R.drawable.ic_folder;
    else if (PathF.isArcName(li.name))
      res=R.drawable.ic_archive;
    else if (PICTURES.contains(PathF.getExt(li.name).toLowerCase()))
      res=R.drawable.ic_picture;
    else
      res=R.drawable.ic_file;
    v.setImageResource(res);

    // Thumbnails are made only for pictures outside archives and when the setting allows.
    if (res!=R.drawable.ic_picture || !thumbnails || list.arcMode)
      return;
    String path=PathF.addEndSlash(list.curDir)+li.name;
    Bitmap b=cache.get(path);
    if (b!=null)
      v.setImageBitmap(b);
    else
    {
      // The tag names the picture this view currently wants.
      v.setTag(path);
      if (!disabled)
        start(v);
      else if (!pending.contains(v))
        pending.add(v);
    }
  }

  private void start(final ImageView v)
  {
    final String path=(String)v.getTag();
    if (path==null)
      return;
    final int gen=generation;
    executor.execute(() ->
    {
      // If background work was disabled before the task ran, nothing is decoded and the view goes
      // back to pending on the main thread.
      final Bitmap b=disabled ? null:decode(path);
      new Handler(Looper.getMainLooper()).post(() ->
      {
        // Results for an older activity are dropped.
        if (gen!=generation)
          return;
        if (b==null)
        {
          if (disabled && path.equals(v.getTag()) && !pending.contains(v))
            pending.add(v);
          return;
        }
        // Cached even when the view has moved to another row, so that row gets it from the cache
        // later.
        cache.put(path, b);
        if (path.equals(v.getTag()))
          v.setImageBitmap(b);
      });
    });
  }

  // Null when the picture can't be read; a failure here must not end the app.
  private static Bitmap decode(String path)
  {
    try
    {
      BitmapFactory.Options opt=new BitmapFactory.Options();
      opt.inJustDecodeBounds=true;
      BitmapFactory.decodeFile(path, opt);
      int scale=1;
      // A 1000x800 picture gives scale 8, about 125x100; if the bounds could not be read the sizes
      // are negative and scale stays 1.
      while (opt.outWidth/(scale*2)>=THUMB_SIZE && opt.outHeight/(scale*2)>=THUMB_SIZE)
        scale*=2;
      // Fresh options so this pass decodes pixels rather than only the bounds.
      opt=new BitmapFactory.Options();
      opt.inSampleSize=scale;
      return BitmapFactory.decodeFile(path, opt);
    }
    catch (RuntimeException|OutOfMemoryError e)
    {
      return null;
    }
  }
}
