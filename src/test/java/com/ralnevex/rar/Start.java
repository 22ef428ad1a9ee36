/*
 * Starts the app once in Robolectric as a launcher, a file viewer or a share action would, chosen
 * by system properties, and reports what it shows. The start folder preference is written first,
 * then the matching intent builds MainActivity, and the storage permission is granted by hand. The
 * main looper is then pumped for a while so that any BackgroundCommand the activity starts for a
 * result gets run. Last, it prints the current location with its rows and any activity still
 * waiting, and draws the window into target/start.png.
 */
package com.ralnevex.rar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the host does: -Dstart.action=main|view|send, -Dstart.file=<file to view or
 * send>, -Dstart.dir=<start folder>. Prints the rows of the list and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  @Test
  public void start() throws Exception
  {
    String action=System.getProperty("start.action","main");
    String file=System.getProperty("start.file","");
    String dir=System.getProperty("start.dir","");
    // This is written before MainActivity is built below, so the activity already has the folder
    // when it first starts.
    if (!dir.isEmpty())
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("prefs_start_folder",new File(dir).getAbsolutePath()).commit();

    Intent intent;
    // "view" opens the file by a file URI, "send" shares it as EXTRA_STREAM with any MIME type,
    // and any other value is a normal launcher start.
    if (action.equals("view"))
      intent=new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(file).getAbsoluteFile()));
    else if (action.equals("send"))
      intent=new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
        Uri.fromFile(new File(file).getAbsoluteFile())).setType("*/*");
    else
      intent=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    MainActivity activity=Robolectric.buildActivity(MainActivity.class,intent).setup().get();
    // The user grants the storage permission the app asks for.
    String[] perms={Manifest.permission.WRITE_EXTERNAL_STORAGE};
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
    // Robolectric shows no permission dialog, so the grant is set on the shadow application and
    // the activity's callback is called directly with request code 1.
    activity.onRequestPermissionsResult(1,perms,new int[]{PackageManager.PERMISSION_GRANTED});
    // Background work such as opening an archive runs its course.
    ShadowActivity sa=shadowOf(activity);
    // Up to 20 rounds of about 50 ms each. A round runs queued main-thread work and, when the next
    // activity started for a result is BackgroundCommand, runs it through AppDriver.
    for (int i=0;i<20;i++)
    {
      AppDriver.idle();
      ShadowActivity.IntentForResult next=sa.peekNextStartedActivityForResult();
      if (next!=null && next.intent.getComponent()!=null &&
          next.intent.getComponent().getClassName().endsWith("BackgroundCommand"))
        AppDriver.runStarted(activity,BackgroundCommand.class);
      Thread.sleep(50);
    }

    // In archive mode the location is the archive name followed by the folder inside it; otherwise
    // it is the plain folder.
    System.out.println("Folder: "+(activity.listViewer.arcMode ?
      activity.listViewer.lastArcName+" /"+activity.listViewer.arcDir:activity.listViewer.curDir));
    if (activity.listViewer.fileList!=null)
      for (ListItem li:activity.listViewer.fileList)
        System.out.println((li.dir ? "[dir]  ":"       ")+li.name+(li.dir ? "":"  "+li.size));
    ShadowActivity.IntentForResult next=sa.peekNextStartedActivityForResult();
    if (next!=null && next.intent.getComponent()!=null)
      System.out.println("Started: "+next.intent.getComponent().getShortClassName());

    View root=activity.getWindow().getDecorView();
    // Both sizes are at least 1 because createBitmap rejects a zero size, which a window that has
    // not been laid out can report.
    Bitmap bitmap=Bitmap.createBitmap(Math.max(root.getWidth(),1),Math.max(root.getHeight(),1),Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png=new File("target/start.png");
    // target/ is resolved against the working directory and may not exist yet.
    png.getParentFile().mkdirs();
    try (FileOutputStream out=new FileOutputStream(png))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
    }
    System.out.println("Window saved to "+png.getAbsolutePath());
  }
}
