package com.ralnevex.rar;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

public class BackgroundNotify
{
  Activity activity;
  private static final int NOTIFY_RAR=0; // Any integer value is fine here.

  int opType;

  // Cannot update progress bar every millisecond when processing
  // several thousand files.
  long lastProgressTime;
  /**
   * update() runs at most once per second. A skipped call sets updateDelayed so that progress()
   * repeats it later.
   */
  long lastUpdateTime;
  boolean updateDelayed;

  NotificationManager mNotificationManager;
  NotificationCompat.Builder mBuilder;

  BackgroundNotify(Activity a)
  {
    activity=a;
    mBuilder=new NotificationCompat.Builder(activity);
    mNotificationManager=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }


  void add(int opType)
  {
    this.opType=opType;

    mBuilder.setSmallIcon(R.drawable.rarlogo); // Status bar icon.

    long when=System.currentTimeMillis();
    mBuilder.setWhen(when);

    mBuilder.setOngoing(true);

    // In this code we want to ensure that when notification is clicked,
    // the app goes to its existing task.
    Intent notificationIntent=new Intent(activity,MainActivity.class);
    // Matching the launcher intent brings the existing task forward instead of starting a new
    // MainActivity.
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent pi=PendingIntent.getActivity(activity,0,notificationIntent,0);
    mBuilder.setContentIntent(pi);

    update();
  }


  void update()
  {
    long time=System.currentTimeMillis();
    // The first call, with lastUpdateTime still 0, always updates.
    if (lastUpdateTime!=0 && time-lastUpdateTime<1000)
      updateDelayed=true;
    else
    {
      lastUpdateTime=time;
      updateDelayed=false;

      String title=activity.getTitle().toString(),text;

      // Ensure that we do not have NullPointerException if closing
      // activity during the extraction.
      if (opType==7)
      {
        TextView pane=(TextView)activity.findViewById(R.id.msprocessed); // Benchmark status pane.
        String sr=pane==null ? "":pane.getText().toString();
        text=StrF.st(R.string.benchmarking)+"  "+sr;
      }
      else
      {
        TextView pane=(TextView)activity.findViewById(R.id.targetNameText);
        String sn=pane==null ? "":pane.getText().toString();
        text=PathF.pointToName(sn);
      }

      mBuilder.setContentTitle(title);
      mBuilder.setContentText(text);

      // Notification manager may throw SecurityException on some devices.
      // We do not really need that exception anywhere, so it is safe
      // to catch it here and continue normal operation.
      try
      {
        mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
      }
      catch (SecurityException se)
      {
      }
    }
  }


  void delete()
  {
    mNotificationManager.cancel(NOTIFY_RAR); // Remove notification.
  }


  void complete() // Operation complete.
  {
    // Always notifies, without the one second limit or the SecurityException catch that update()
    // has.
    mBuilder.setTicker(StrF.st(R.string.finished));
    mBuilder.setContentText(StrF.st(R.string.finished));
    progress(100);
    mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
  }


  public void progress(int p)
  {
    long time=System.currentTimeMillis();
    // A value of 100 always passes the one second limit.
    if (lastProgressTime==0 || time-lastProgressTime>=1000 || p==100) // Update notification about once per second.
    {
      lastProgressTime=time;

      mBuilder.setProgress(100,p,false); // Display the progress via notification icon.

      if (updateDelayed) // Something has attempted to call update() soon.
        update();
      else
        mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
    }
  }
}
