package com.ralnevex.rar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.function.BooleanSupplier;

// Shared helper of the tests: starts the app as the launcher does and runs its looper.
final class AppDriver
{
  static File root()
  {
    return Environment.getExternalStorageDirectory();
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
    ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class,intent).setup();
    idle();
    return controller.get();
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

  private static final IdentityHashMap<Activity,Intent> requests=new IdentityHashMap<>();

  // Starts, as the system would, the activity that `from` last asked for with a result.
  @SuppressWarnings("unchecked")
  static <T extends Activity> T launchNext(Activity from)
  {
    idle();
    ShadowActivity.IntentForResult request=shadowOf(from).getNextStartedActivityForResult();
    if (request==null)
      throw new AssertionError("no activity was started for a result");
    try
    {
      Class<T> cls=(Class<T>)Class.forName(request.intent.getComponent().getClassName());
      T started=Robolectric.buildActivity(cls,request.intent).setup().get();
      requests.put(started,request.intent);
      idle();
      return started;
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }

  // Waits until `started` finishes, then hands its result back to `from`.
  static void returnResult(Activity from,Activity started)
  {
    if (!waitFor(started::isFinishing))
      throw new AssertionError(started.getClass().getSimpleName()+" did not finish");
    ShadowActivity shadow=shadowOf(started);
    shadowOf(from).receiveResult(requests.remove(started),shadow.getResultCode(),shadow.getResultIntent());
    idle();
  }

  // Runs the next started activity (such as BackgroundCommand) to its end and returns it.
  static Activity runStarted(Activity from)
  {
    Activity started=launchNext(from);
    returnResult(from,started);
    return started;
  }
}
