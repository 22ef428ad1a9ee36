package com.ralnevex.rar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

// Shared helper of the tests: starts the app as the launcher does, runs its looper, plays the
// system's part for activities started for a result, and the user's taps on the list.
final class AppDriver
{
  static File root()
  {
    return Environment.getExternalStorageDirectory();
  }

  static String path(String relName)
  {
    return new File(root(),relName).getPath();
  }

  // Makes a file under the storage root with the given text, with its folders.
  static File file(String relName,String text) throws IOException
  {
    File f=new File(root(),relName);
    f.getParentFile().mkdirs();
    try (FileOutputStream out=new FileOutputStream(f))
    {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return f;
  }

  static MainActivity startMain()
  {
    return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  // The storage permission is granted as the user would grant it.
  static MainActivity startMain(Intent intent)
  {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE);
    MainActivity main=Robolectric.buildActivity(MainActivity.class,intent).setup().get();
    idle();
    return main;
  }

  // Starts the app on a folder under the storage root, set as the start folder in the settings.
  static MainActivity startIn(String dir)
  {
    new File(path(dir)).mkdirs();
    SystemF.getSharedPref().edit().putString("prefs_start_folder",path(dir)).commit();
    return startMain();
  }

  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Runs the main looper until the condition holds, for at most about 20 s of background work.
  // The count, not the clock, ends the wait: the clock of instrumented code stands still.
  static boolean waitFor(BooleanSupplier condition)
  {
    for (int i=0;i<2000;i++)
    {
      idle();
      if (condition.getAsBoolean())
        return true;
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        return false;
      }
    }
    return false;
  }

  private static int position(MainActivity main,String name)
  {
    idle();
    for (int i=0;i<main.listViewer.fileList.size();i++)
      if (main.listViewer.fileList.get(i).name.equals(name))
        return i;
    throw new AssertionError(name+" is not listed");
  }

  static void tap(MainActivity main,String name)
  {
    main.listViewer.listView.performItemClick(null,position(main,name),0);
    idle();
  }

  // Long-presses a row and picks the command of its menu with the given title.
  static void longPress(MainActivity main,String name,int commandRes)
  {
    int p=position(main,name);
    main.listViewer.listView.getOnItemLongClickListener().onItemLongClick(main.listViewer.listView,null,p,p);
    idle();
    AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
    int item=Arrays.asList(shadowOf(menu).getItems()).indexOf(StrF.st(commandRes));
    assertTrue(item>=0);
    shadowOf(menu).clickOnItem(item);
    idle();
  }

  // The next intent `from` started for a result that matches, skipping the others.
  static IntentForResult next(Activity from,Predicate<Intent> match)
  {
    IntentForResult[] found=new IntentForResult[1];
    assertTrue(waitFor(() -> {
      for (IntentForResult r; (r=shadowOf(from).getNextStartedActivityForResult())!=null;)
        if (match.test(r.intent))
          return (found[0]=r)!=null;
      return false;
    }));
    return found[0];
  }

  private static final IdentityHashMap<Activity,Intent> requests=new IdentityHashMap<>();

  // Starts, as the system would, the activity of class cls that `from` asked for with a result.
  static <T extends Activity> T launchNext(Activity from,Class<T> cls)
  {
    IntentForResult request=next(from,i -> i.getComponent()!=null &&
      i.getComponent().getClassName().equals(cls.getName()));
    T started=Robolectric.buildActivity(cls,request.intent).setup().get();
    requests.put(started,request.intent);
    idle();
    return started;
  }

  // Waits until `started` finishes, or a BackgroundCommand's task ends, then hands its result
  // back to `from`.
  static void returnResult(Activity from,Activity started)
  {
    assertTrue(started.getClass().getSimpleName()+" did not end",waitFor(() -> started.isFinishing() ||
      started instanceof BackgroundCommand && ((BackgroundCommand)started).retainedFragment.isDone()));
    idle();
    ShadowActivity shadow=shadowOf(started);
    shadowOf(from).receiveResult(requests.remove(started),shadow.getResultCode(),shadow.getResultIntent());
    idle();
  }

  // Runs the next started activity of class cls (such as BackgroundCommand) to its end.
  static <T extends Activity> T runStarted(Activity from,Class<T> cls)
  {
    T started=launchNext(from,cls);
    returnResult(from,started);
    return started;
  }
}
