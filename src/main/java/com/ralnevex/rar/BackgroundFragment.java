/*
 * Runs one archive or file operation, chosen by an integer op type, on a background AsyncTask
 * owned by a retained fragment, and reports progress and results to the host activity. onCreate
 * reads the op type and a LibCmdData parcel from the arguments, links the command data back to
 * this fragment and starts the task. doInBackground dispatches to a per-operation method that
 * calls RarJni or helper classes, rewriting fields of the shared cmdData and storing results in
 * fragment fields such as retCode, arcInfo, scanList and commentText. When the task ends,
 * onPostExecute or onCancelled packs those fields into an Intent for the host and asks it to
 * close. The host activity must implement BackgroundCommand.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;

// Working in background as a Fragment instead of simple AsyncTask
// allows to better react to orientation changes and to pass information
// to running Activity.
public class BackgroundFragment extends Fragment
{
  // Caller activity, which calls this fragment. Coud be notified
  // about various fragment events.
  BackgroundCommand hostActivity;
  /**
   * Replaced on every startTask call, so a restarted benchmark gets a new task object, and isDone,
   * isRunning and isCancelled always query the current one.
   */
  BackgroundAsyncTask bckTask;
  /**
   * Helper bound to this fragment; it holds the wake lock, progress titles, messages and the
   * counters the task methods update.
   */
  BackgroundAPI api=new BackgroundAPI(this);

  // Operation type (1 for add, 2 for extract, 3 for test and so on).
  int opType;

  /**
   * Task methods overwrite command, fileNames, arcName and destPath while they loop, so after a
   * run these fields may differ from what the caller passed.
   */
  public LibCmdData cmdData;

  // Helper class to convert 8 bit characters to wide Unicode ones.
  CharToWide charToWide=new CharToWide();

  // Number of cases where we tried to cancel the operation,
  // but still was not completed.
  int cancelCount=0;

  // Restart the benchmark after cancelling it.
  boolean benchRestart;

  /**
   * Filled only by the listing task and returned as the "arcinfo" extra when opType is 5.
   */
  InfoArchive.ArcInfo arcInfo=new InfoArchive.ArcInfo();
  /**
   * Paths to pass to the media scanner. The delete task flushes it whenever it grows past 1000
   * entries, and onPostExecute and onCancelled scan whatever is left; for op 8 its first entry is
   * returned as "fname".
   */
  ArrayList<String> scanList=new ArrayList<>();
  /**
   * Sent to the host as the "rarx" extra. In this class only the listing task changes it from the
   * initial value set in onCreate, setting it to 0, 1, 2, 4, 5 or 6.
   */
  int retCode;
  String commentText;
  /**
   * onPostExecute reads this for the test command and treats an empty list as a clean test.
   */
  ArrayList<String> msgList;
  ArrayList msgCodes;
  int errCount;
  float timeSpent;

  // Time when the background task was started.
  long startTime;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Keeps this instance and its running task alive when the activity is recreated, for example
    // on rotation; onAttach then rebinds hostActivity to the new activity.
    setRetainInstance(true);

    Bundle args=getArguments();
    // The arguments must hold both "cmdoptype" and "cmddata"; without them these lookups fail.
    opType=args.getInt("cmdoptype");

    cmdData=args.getParcelable("cmddata");
    // The back-link lets code that holds only cmdData reach this fragment.
    cmdData.hostFragment=this;

    // Sets the title before the task starts; taskExtract sets it again for each archive it
    // processes.
    if (opType==2 || opType==3) // Extract or test command.
      api.startArchiveTitle(opType==2 ? 88 : 84, cmdData.arcName);
    if (opType==4) // Delete command.
      api.startArchiveTitle(68, cmdData.arcName); // D, deleting.
    retCode=7;

    // Because the instance is retained, onCreate is not run again after recreation, so the task is
    // not started twice.
    startTask();
  }

  final void startTask()
  {
    // onPostExecute compares against this to raise an alarm for runs over 10 seconds; a benchmark
    // restart resets it.
    startTime=System.currentTimeMillis();
    bckTask=new BackgroundAsyncTask(this);
    // The serial executor runs tasks one at a time, so a restarted benchmark task waits until
    // earlier tasks on that executor have finished.
    bckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }

  @Override
  public void onDestroy()
  {
    // Releases the wake lock in case the task is still running when the fragment is destroyed,
    // then goes through the normal cancel path.
    api.wakeLockRelease();
    super.onDestroy();
    cancel();
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // Assumes any Activity host implements BackgroundCommand, otherwise the cast throws; a
    // non-Activity context leaves hostActivity unchanged.
    if (context instanceof Activity)
      hostActivity=(BackgroundCommand)context;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Once cleared, callbacks that arrive while no activity is attached are dropped by the null
    // checks in onProgressUpdate, onPostExecute, onCancelled and closeHost.
    hostActivity=null;
  }

  public void cancel()
  {
    // The first call only requests the background task to stop and
    // does not finish the activity yet. Further calls, or a call after
    // the task is complete, interrupt the task and finish the activity.
    //
    // Cancel in AsyncTask will prevent from not needed onPostExecute call.
    if (cancelCount>0 || isDone())
    {
      // The thread is interrupted only after an earlier soft cancel; when the task has simply
      // finished, the activity is just finished.
      if (cancelCount>0)
        bckTask.cancel(true);
      hostActivity.finish(); // Switching to background mode.
    }
    else
    {
      api.postResult("C"); // Cancel operation, but do not finish activity yet.
      // cancel(false) only sets the cancelled flag. The task loops poll isCancelled between items
      // and stop, and onCancelled then runs instead of onPostExecute.
      bckTask.cancel(false);
      cancelCount++;
    }
  }

  // Request to close host activity.
  final void closeHost()
  {
    if (hostActivity!=null)
      hostActivity.requestClose();
  }

  public boolean isDone()
  {
    // AsyncTask reaches FINISHED only after onPostExecute or onCancelled has been called.
    return bckTask!=null && bckTask.getStatus()==AsyncTask.Status.FINISHED;
  }

  public boolean isRunning()
  {
    return bckTask!=null && bckTask.getStatus()==AsyncTask.Status.RUNNING;
  }

  public boolean isCancelled()
  {
    return bckTask!=null && bckTask.isCancelled();
  }


  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // Forwards results delivered to this fragment so the api helper can act on them.
    api.onActivityResult(requestCode,resultCode,data);
  }


  /**
   * Static class with an explicit fragment reference instead of an implicit outer one; the
   * fragment is retained, so this reference stays valid across activity recreation.
   */
  static class BackgroundAsyncTask extends AsyncTask<Void,Integer,Void>
  {
    final BackgroundFragment fragment;

    BackgroundAsyncTask(BackgroundFragment f)
    {
      super();
      fragment=f;
    }

    // Runs in background thread.
    @Override protected Void doInBackground(Void... arg)
    {
      // The lock taken here is released at the end of doInBackground for every op type, including
      // values that match no case.
      if (fragment.opType!=7) // Do not wake lock for benchmark.
        fragment.api.wakeLockAcquire();

      switch (fragment.opType)
      {
        case 1: // RAR add.
          taskAdd();
          break;
        case 2:
        case 3: // RAR extract (2) and test (3).
          taskExtract(fragment.opType==3);
          break;
        case 4: // RAR delete.
          taskDelete();
          break;
        case 5: // RAR list.
          taskList();
          break;
        case 6: // Repair.
          taskRepair();
          break;
        case 7: // Benchmark.
          taskBenchmark();
          break;
        case 8: // Copy or move items.
          new TaskCopy(fragment,fragment.cmdData,fragment.api).process();
          break;
        case 9: // Rename.
          taskRename();
          break;
        case 10: // Read an archive comment.
          taskGetComment();
          break;
      }

      fragment.api.wakeLockRelease();

      return null;
    }

    // Reports the total progress to host activity, except for archive listing.
    public void totalProgress(int percent)
    {
      // Listing publishes item counts directly, so percentages are suppressed for op 5 to keep the
      // two kinds of value from mixing.
      if (fragment.opType!=5)
        publishProgress(percent);
    }


    private void taskAdd()
    {
      RarJni jni=new RarJni();
      fragment.cmdData.command="A";
      fragment.cmdData.freeMem=SystemF.getFreeMem();

      // Each input file gets its own archive in arcName's folder, named from the file name plus
      // ".rar" when arcFormat is 0 and ".zip" otherwise.
      if (fragment.cmdData.separateArc)
      {
        String names[]=fragment.cmdData.fileNames;
        // The total is summed before any archive is built, so the processed size, which grows
        // after each libAdd, can be compared against it.
        for (String name : names)
          fragment.api.groupTotalAddSize+=(new File(name)).length();

        fragment.api.totalArcNumber=names.length;
        String arcPath=PathF.addEndSlash(PathF.removeNameFromPath(fragment.cmdData.arcName));
        for (String name : names)
        {
          if (isCancelled())
            break;
          fragment.cmdData.fileNames=new String[1];
          fragment.cmdData.fileNames[0]=name;
          fragment.cmdData.arcName=arcPath+PathF.pointToName(name)+
            (fragment.cmdData.arcFormat==0 ? ".rar" : ".zip");
          fragment.api.curArcName=fragment.cmdData.arcName;

          jni.libAdd(fragment.cmdData);

          fragment.api.groupProcessedAddSize+=(new File(name)).length();
        }
      }
      else
        jni.libAdd(fragment.cmdData);
    }



    private void taskExtract(boolean testMode)
    {
      RarJni jni=new RarJni();

      fragment.cmdData.command=testMode ? "T":"X";

      String destPath=fragment.cmdData.destPath;

      String fileNames[];
      // An empty arcName means fileNames lists the archives themselves; each is then processed
      // with the single mask "*".
      if (fragment.cmdData.arcName.isEmpty())
      {
        fileNames=fragment.cmdData.fileNames;
        fragment.cmdData.fileNames=new String[1];
        fragment.cmdData.fileNames[0]="*";
      }
      else
        fileNames=new String[]{fragment.cmdData.arcName};
      fragment.api.totalArcNumber=fileNames.length;
      for (String name : fileNames)
      {
        if (isCancelled())
          break;

        fragment.api.startArchiveTitle(fragment.cmdData.command.charAt(0),name);
        fragment.api.curArcName=name;
        fragment.cmdData.arcName=name;
        // Subfolders apply only to batches of more than one archive. For example,
        // "backup.part1.rar" becomes folder "backup" (extension, then ".part1" removed), and
        // "data.tar.gz" becomes "data" (two extensions removed).
        if (fragment.cmdData.arcToSubfolders && fileNames.length>1)
        {
          fragment.cmdData.destPath=PathF.addEndSlash(destPath);
          fragment.cmdData.destPath+=PathF.pointToName(name);

          // Remove the archive extension.
          fragment.cmdData.destPath=PathF.setExt(fragment.cmdData.destPath,null);

          if (fragment.cmdData.destPath.endsWith(".tar"))
            fragment.cmdData.destPath=PathF.setExt(fragment.cmdData.destPath,null);

          fragment.cmdData.destPath=fragment.cmdData.destPath.replaceFirst("\\.part\\d*$","");
          fragment.cmdData.destPath=PathF.addEndSlash(fragment.cmdData.destPath);
        }
        fragment.cmdData.freeMem=SystemF.getFreeMem();
        jni.libExtract(fragment.cmdData);
      }
      // Restores the base folder so the result Intent reports it and not the last per-archive
      // subfolder.
      fragment.cmdData.destPath=destPath;
    }



    private void taskDelete()
    {
      // An empty arcName means plain file deletion through CmdDelete; otherwise entries are
      // deleted inside the archive.
      if (fragment.cmdData.arcName.isEmpty())
      {
        for (String fileName : fragment.cmdData.fileNames)
        {
          if (isCancelled())
            break;

          CmdDelete.deleteItem(new ExFile(fileName),this,fragment.api);

          fragment.scanList.add(fileName);
          if (fragment.scanList.size()>1000)
          {
            ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));
            fragment.scanList=new ArrayList();
          }
        }
        ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));

        // Cleared after the final scan so onPostExecute does not scan the same paths again.
        fragment.scanList=new ArrayList();
      }
      else
      {
        RarJni jni=new RarJni();
        fragment.cmdData.command="D";
        fragment.cmdData.freeMem=SystemF.getFreeMem();
        jni.libDelete(fragment.cmdData);
      }
    }



    private void taskBenchmark()
    {
      RarJni jni=new RarJni();
      jni.libBenchmark(fragment.cmdData);
    }



    private void taskRepair()
    {
      RarJni jni=new RarJni();
      fragment.cmdData.command="R";
      fragment.cmdData.freeMem=SystemF.getFreeMem();

      // Each listed archive is repaired in turn with mask "*"; afterwards arcName holds the last
      // name processed.
      String names[]=fragment.cmdData.fileNames;
      fragment.cmdData.fileNames=new String[1];
      fragment.cmdData.fileNames[0]="*";
      
      for (String name : names)
      {
        if (isCancelled())
          break;
        fragment.cmdData.arcName=name;
        jni.libRepair(fragment.cmdData);
      }
    }



    private void taskRename()
    {
      RarJni jni=new RarJni();
      fragment.cmdData.command="RN";
      jni.libRename(fragment.cmdData);
    }



    private void taskGetComment()
    {
      RarJni jni=new RarJni();
      fragment.commentText=jni.libGetComment(fragment.cmdData);
    }




    private void taskList()
    {
      RarJni jni=new RarJni();

      fragment.retCode=0; // OK.

      long arcData=jni.libArcOpen(fragment.cmdData);
      // libArcOpen returns either an error code in the range 0 to LIBARCOPEN_MAXERROR or an
      // archive handle; any value outside that range is treated as a handle.
      if ((arcData<0 || arcData>RarJni.LIBARCOPEN_MAXERROR))
      {
        ArrayList dest=new ArrayList();
        // Set if unpacked or packed size of some file is unknown.
        boolean unknownUnpSize=false,unknownPackSize=false;
        try
        {
          // This initial value matters only if cancellation stops the loop before the first item
          // is read, and retCode is already 4 in that case.
          RarJni.FMTGETITEM_CODE resultCode=RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL; // Suppress "might not been initialized warning".
          for (int i=0;;i++)
          {
            if (isCancelled())
            {
              dest.clear();
              fragment.retCode=4; // Cancelled.
              break;
            }
            ListItem item=new ListItem();
            // The native result is used as an ordinal of FMTGETITEM_CODE, so native codes must
            // follow the enum order.
            resultCode=RarJni.FMTGETITEM_CODE.values()[jni.libArcGetItem(fragment.cmdData,arcData,item)];
            if (resultCode!=RarJni.FMTGETITEM_CODE.FMTGETITEM_SUCCESS)
              break;

            item.name=item.name.replace('\\','/');

            if (item.dir)
              fragment.arcInfo.dirCount++;
            else
            {
              fragment.arcInfo.fileCount++;
              // Unknown sizes are still added to the totals; the totals are replaced after the
              // loop.
              if (item.size==9223372034707292159L) // Unknown size.
                unknownUnpSize=true;
              if (item.packedSize==9223372034707292159L) // Unknown size.
                unknownPackSize=true;
              fragment.arcInfo.unpSize+=item.size;
              fragment.arcInfo.packSize+=item.packedSize;
            }
            if (item.encrypted)
              fragment.arcInfo.encrypted=true;
            if (item.dictSize>fragment.arcInfo.dictSize)
              fragment.arcInfo.dictSize=item.dictSize;

            dest.add(item);

            // Reports the item count, not a percentage, at items 0, 256, 512 and so on.
            if (i%256==0)
              publishProgress(i);
          }

          if (resultCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL)
            fragment.retCode=4; // Cancelled.

          if (resultCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_BROKEN)
            fragment.api.addMessage(-1,String.format(StrF.st(R.string.arc_name_appears_broken),fragment.cmdData.arcName),true);
          if (resultCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_READERROR)
            fragment.api.addMessage(-1,String.format(StrF.st(R.string.read_error_in_arc),fragment.cmdData.arcName),true);
          if (resultCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_UNEXPEOF)
            fragment.api.addMessage(-1,StrF.st(R.string.unexpected_end_of_arc),true);
        }
        catch (OutOfMemoryError e)
        {
          dest.clear();
          System.gc();
          fragment.retCode=1; // Not enough memory.
        }

        // A single unknown unpacked size makes the total unknown; an unknown packed total falls
        // back to the archive file length.
        if (unknownUnpSize)
          fragment.arcInfo.unpSize=9223372034707292159L;
        if (unknownPackSize)
          fragment.arcInfo.packSize=(new File(fragment.cmdData.arcName)).length();

        RarJni.FmtArcInfo info=new RarJni.FmtArcInfo();
        // Closing the archive also fills info with its properties, which are copied into arcInfo
        // below.
        jni.libArcClose(fragment.cmdData,arcData,info);
        fragment.arcInfo.arcFormat=fragment.cmdData.arcFormat;
        fragment.arcInfo.rar4=fragment.cmdData.rar4;
        fragment.arcInfo.format=info.arcType;
        fragment.arcInfo.algoName=info.algoName;
        fragment.arcInfo.solid=info.solid;
        fragment.arcInfo.volume=info.volume;
        fragment.arcInfo.volumeNumber=info.volumeNumber;
        fragment.arcInfo.sfxSize=info.sfxSize;
        fragment.arcInfo.recoverySize=info.recoverySize;
        fragment.arcInfo.encHeaders=info.encHeaders;
        fragment.arcInfo.comment=info.comment;
        fragment.arcInfo.hostOS=info.hostOS;
        fragment.arcInfo.unpVer=info.unpVer;

        // The item list goes through the App context instead of the Intent, and it is empty after
        // a cancel or an out-of-memory error.
        App.ctx().arcListResult=dest;
      }
      else
      {
        fragment.retCode=2; // Open error.
        if (arcData==RarJni.LIBARCOPEN_BADARC)
        {
          // 5 for bad archive, 6 for not an archive.
          fragment.retCode=PathF.isArcName(fragment.cmdData.arcName) ? 5:6;
          if (fragment.retCode==5)
            fragment.api.addMessage(-1,String.format(StrF.st(R.string.arc_name_not_rar_archive),fragment.cmdData.arcName),true);
        }
      }
    }



    // Passes the progress value to host activity.
    protected void onProgressUpdate(Integer... progress)
    {
      if (fragment.hostActivity!=null)
        fragment.hostActivity.onProgressUpdate(progress[0]);
    }


    @Override
    protected void onCancelled()
    {
      // Starts a new task in place of reporting the cancel; the flag is cleared first so the
      // restart happens once.
      if (fragment.opType==7 && fragment.benchRestart) // Restart _after_ cancel.
      {
        fragment.benchRestart=false;
        fragment.startTask();
        return;
      }

      ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));

      Intent data=new Intent();
      // The destination is returned only if it exists on disk, so the host never receives a
      // missing folder.
      if (fragment.cmdData.destPath!=null && (new File(fragment.cmdData.destPath)).exists())
      {
        data.putExtra("destpath",fragment.cmdData.destPath);
        data.putExtra("dispextr",fragment.cmdData.displayExtracted);
      }
      if (fragment.opType==8 && fragment.scanList.size()>0)
        data.putExtra("fname",fragment.scanList.get(0));

      if (fragment.hostActivity!=null)
        fragment.hostActivity.setResult(Activity.RESULT_CANCELED,data);

      fragment.closeHost();
    }



    protected void onPostExecute(Void arg)
    {
      // Sounds an alarm only for operations that ran longer than 10000 ms.
      if (System.currentTimeMillis()-fragment.startTime>10000)
        SystemF.alarm();

      // Notify MediaScanner about files unpacked to SD card or added
      // to archive located on SD card.
      ScanMedia.scanMedia(fragment.scanList.toArray(new String[fragment.scanList.size()]));

      if (fragment.hostActivity!=null)
      {
        fragment.hostActivity.notifyComplete();

        // A test with no messages is reported through reportTestSuccess, and the host is not
        // closed here.
        if (fragment.opType==3 && fragment.msgList.isEmpty()) // Test command.
          fragment.hostActivity.reportTestSuccess(false);
        else
        {
          Intent data=new Intent();
          if (fragment.cmdData.arcName!=null && (new File(fragment.cmdData.arcName)).exists())
            data.putExtra("arcname",fragment.cmdData.arcName);
          if (fragment.cmdData.destPath!=null && (new File(fragment.cmdData.destPath)).exists())
          {
            data.putExtra("destpath",fragment.cmdData.destPath);
            data.putExtra("dispextr",fragment.cmdData.displayExtracted);
            if (fragment.api.firstExtracted!=null)
              data.putExtra("gotoname",fragment.api.firstExtracted);
          }
          if (fragment.opType==8 && fragment.scanList.size()>0)
            data.putExtra("fname",fragment.scanList.get(0));
          if (fragment.opType==5)
          {
            data.putExtra("arcfmt",fragment.cmdData.arcFormat);
            data.putExtra("rar4",fragment.cmdData.rar4);
            data.putExtra("arcinfo",fragment.arcInfo);
          }
          if (fragment.opType==10 && fragment.commentText!=null)
            data.putExtra("arccmt",fragment.commentText);
          // Always included, so the host can read the status even when no other extras apply.
          data.putExtra("rarx",fragment.retCode);

          fragment.hostActivity.setResult(Activity.RESULT_OK,data);

          fragment.closeHost();
        }
      }
    }
  }
}
