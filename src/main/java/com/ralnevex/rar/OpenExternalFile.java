/*
 * Opens and shares files through other apps and turns files received by VIEW or SEND intents into
 * local paths. An archived file is first extracted by a BackgroundCommand activity into a new
 * temporary folder under the app's external files directory, and fileToOpen records the result so
 * that doOpen or doSend(null) can use it later. Each temporary folder gets a one-shot alarm
 * broadcast that deletes it after AGE_TO_DELETE seconds. deleteOld also removes stale folders by
 * reading the millisecond time embedded in their names. fileToOpen, lastOldDelete and
 * externalStartedTime are kept across recreation through saveState and setState.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenExternalFile
{
  public static String TEMP_PREFIX = "_rartemp_";
  /**
   * Measured in seconds, so 3600 is one hour. It is multiplied by 1000 for the alarm and compared
   * with a folder's age in deleteOld.
   */
  private static int AGE_TO_DELETE=3600;

  MainActivity hostActivity;
  /**
   * Set in milliseconds just before an external viewer is started, and reset to 0 when the launch
   * throws.
   */
  public long externalStartedTime;
  /**
   * Either the file that doOpen will view or the folder whose top-level entries doSend(null) will
   * share.
   */
  String fileToOpen;
  /**
   * Time of the last deleteOld scan in milliseconds, used to allow at most one scan per 60
   * seconds.
   */
  private long lastOldDelete;

  OpenExternalFile(MainActivity HostActivity)
  {
    hostActivity = HostActivity;
  }

  /**
   * The Bundle keys written here must match those read in setState.
   */
  protected void saveState(Bundle outState)
  {
    outState.putString("fileToOpen",fileToOpen);
    outState.putLong("lastOldDelete",lastOldDelete);
    outState.putLong("externalStarted",externalStartedTime);
  }



  protected void setState(Bundle savedInstanceState)
  {
    fileToOpen = savedInstanceState.getString("fileToOpen");
    lastOldDelete = savedInstanceState.getLong("lastOldDelete");
    externalStartedTime = savedInstanceState.getLong("externalStarted");
  }



  /**
   * Only builds the path: the external files directory, then TEMP_PREFIX, "open_" and the current
   * milliseconds. The folder itself is created later, by the extraction or by uriToFilePath. The
   * prefix text holds no digits, so deleteOld finds the time as the first digit run. Returns null,
   * after showing an error, when external storage is unavailable.
   */
  String getNewTempDir()
  {
    String NewTempDir=null;
  	File filePath = hostActivity.getExternalFilesDir(null);
  	if (filePath == null)
  	  DlgFragment.infoMsg(hostActivity,R.string.abortedEr,StrF.st(R.string.intmemEr),4);
  	else
  	{
      NewTempDir=PathF.addEndSlash(filePath.getAbsolutePath())+TEMP_PREFIX+"open_"+System.currentTimeMillis();

      // Create a broadcast receiver for our alarm, so we can delete
      // temporary files in a background. It deletes only the folder it was made for, then
      // releases itself.
      final String TempDir=NewTempDir;
      // The receiver captures this folder's path and acts only on a matching extra. It deletes
      // that folder and then unregisters itself.
      BroadcastReceiver receiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context,Intent intent)
        {
          String foldername=intent.getStringExtra("foldername");
          if (TempDir.equals(foldername))
          {
            CmdDelete.deleteItem(new File(foldername),null,null);
            context.unregisterReceiver(this);
          }
        }
      };

      // The action string gets PathF.pointToName of the folder appended, so each folder's receiver
      // answers only its own alarm.
      String Action="com.ralnevex.rar.cleantemp"+PathF.pointToName(NewTempDir);
      hostActivity.registerReceiver(receiver,new IntentFilter(Action));
      Intent TempIntent = new Intent(Action);
      TempIntent.putExtra("foldername",NewTempDir);
      try
      {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(hostActivity,
            0,TempIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager AlarmMgr=(AlarmManager)hostActivity.getSystemService(
                Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, and the delay is 3600 *
        // 1000 = 3,600,000 ms. If this setup throws SecurityException, no alarm is set and the
        // folder is left for deleteOld to remove.
        AlarmMgr.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime()+AGE_TO_DELETE*1000,alarmIntent);
      }
      catch (SecurityException e)
      {
        // Ignore permission denial when sending the broadcast.
      }
    }
    return NewTempDir;
  }



  /**
   * Extracts one file with noPath set, so it lands directly in the new folder. fileToOpen is set
   * to that folder plus PathF.pointToName(FileName) so that it names the extracted file. Nothing
   * happens if no temporary folder could be made.
   */
  void openArchived(String ArcName,String FileName)
  {
    String NewTempDir=getNewTempDir();
    if (NewTempDir!=null)
    {
	    LibCmdData cmdData = new LibCmdData();
	    cmdData.arcName = ArcName;
	    cmdData.fileNames=new String[1];
	    cmdData.fileNames[0]=FileName;
	    cmdData.destPath = NewTempDir;
	    cmdData.noPath = true;
	    cmdData.overwriteMode = 'Y';

      fileToOpen=PathF.addEndSlash(NewTempDir)+PathF.pointToName(FileName);
	    Intent intent = new Intent(hostActivity,BackgroundCommand.class);
	    intent.putExtra("cmdoptype", 2);
	    intent.putExtra("cmddata",cmdData);
	    hostActivity.startActivityForResult(intent,15);
    }
  }



  public void openUnarchived(String FileName)
  {
    fileToOpen=FileName;
    doOpen();
  }



  /**
   * Does nothing when fileToOpen does not exist. The MIME type comes from the lower-cased
   * extension, and archive names are sent to MainActivity instead.
   */
  public void doOpen()
  {
    Intent intent = new Intent();
    intent.setAction(android.content.Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    File file = new File(fileToOpen);
    if (file.exists())
    {
      MimeTypeMap map = MimeTypeMap.getSingleton();
      String mime = map.getMimeTypeFromExtension(
          PathF.getExt(fileToOpen).toLowerCase(Locale.US));
      intent.setDataAndType(Uri.fromFile(file),mime);

      // Let us force passing archives to our own activity.
      if (PathF.isArcName(fileToOpen))
        intent.setClass(hostActivity,com.ralnevex.rar.MainActivity.class);

      // Check if Android can resolve MIME type to some application before calling
      // startActivity(), so we can enable the generic app handler instead.
      PackageManager pm = hostActivity.getPackageManager();
      List<ResolveInfo> resinfo = pm.queryIntentActivities(intent,
          PackageManager.MATCH_DEFAULT_ONLY);
      if (resinfo.size()==0)
      {
        // Check if any application can open such file before setting
        // wildcard mime type.
        if (mime==null)
        {
          intent.setDataAndType(Uri.fromFile(file),"application/x-"+
              PathF.getExt(fileToOpen));
          resinfo=pm.queryIntentActivities(intent,
              PackageManager.MATCH_DEFAULT_ONLY);
        }
        if (resinfo.size()==0)
          intent.setDataAndType(Uri.fromFile(file),"*/*");
      }
      try
      {
        externalStartedTime=System.currentTimeMillis();
        hostActivity.startActivity(intent);
      }
      catch (android.content.ActivityNotFoundException ex)
      {
        externalStartedTime=0;
        String Msg=String.format(StrF.st(R.string.openmimeEr),
            PathF.pointToName(fileToOpen));
        Toast.makeText(hostActivity,Msg,Toast.LENGTH_SHORT).show();
      }
      catch (java.lang.SecurityException ex)
      {
        externalStartedTime=0;
      }
    }
  }



  /**
   * Returns false for archive names, leaving them to the caller. A known MIME type always opens.
   * An unknown one opens only if some activity accepts a null-typed VIEW intent, which avoids the
   * toast doOpen would show. Returns true exactly when openUnarchived was called.
   */
  public boolean openAsFile(String FileName)
  {
    boolean Result=false;
    if (!PathF.isArcName(FileName))
    {
      String ext=PathF.getExt(FileName);
      MimeTypeMap map=MimeTypeMap.getSingleton();
      String mime=map.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));

      // If application does not support such mime, calling our doOpen()
      // leads to 'no application found to open such format' toast.
      // So we'll check it earlier here and not call doOpen() at all.
      if (mime == null)
      {
        Intent intent=new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(FileName)),mime);
        PackageManager pm=hostActivity.getPackageManager();
        List<ResolveInfo> resinfo=pm.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
        if (resinfo.size()==0)
          return Result;
      }

      openUnarchived(FileName);
      Result=true;
    }
    return Result;
  }



  /**
   * ArcName must not be null. An empty ArcName shares FileNames as plain files. An archive with an
   * empty selection shares the archive itself. Otherwise the selection is extracted relative to
   * ArcPath into a temporary folder, and fileToOpen names that folder so doSend(null) can list it
   * afterwards.
   */
  public void sendFiles(String ArcName, String ArcPath, String FileNames[])
  {
    if (ArcName.isEmpty())
      doSend(FileNames);
    else
      if (FileNames.length==0)
        doSend(new String[]{ArcName});
      else
      {
        String NewTempDir=getNewTempDir();
        if (NewTempDir!=null)
        {
          LibCmdData cmdData=new LibCmdData();
          cmdData.arcName = ArcName;
          cmdData.fileNames = FileNames;
          cmdData.destPath = NewTempDir;
          cmdData.arcPath = ArcPath;
          cmdData.overwriteMode = 'Y';
          fileToOpen=NewTempDir;
          Intent intent=new Intent(hostActivity,BackgroundCommand.class);
          intent.putExtra("cmdoptype",2);
          intent.putExtra("cmddata",cmdData);
          hostActivity.startActivityForResult(intent,24);
        }
      }
  }



  public void doSend(String FileNames[])
  {
    // A null array means "share the top-level entries of the fileToOpen folder". This does not
    // recurse, so subfolders are passed as their own paths.
    if (FileNames==null)
    {
      ArrayList<String> FileList=new ArrayList<String>();
      File tempfolder=new File(fileToOpen);
      File[] files=tempfolder.listFiles();
      if (files!=null)
        for(File file : files)
          FileList.add(file.getAbsolutePath());
      FileNames=FileList.toArray(new String[FileList.size()]);
    }

    if (FileNames.length==0)
      Toast.makeText(hostActivity,R.string.extractEr,Toast.LENGTH_SHORT).show();
    else
    {
      ArrayList<Uri> uris=new ArrayList<Uri>();
      for (String FileName : FileNames)
        uris.add(Uri.fromFile(new File(FileName)));

      Intent intent=new Intent();
      intent.setAction(Intent.ACTION_SEND_MULTIPLE);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
      intent.setType("*/*");

      String SendTitle;
      if (FileNames.length==1)
        SendTitle=String.format(StrF.st(R.string.sendfileTitle),
            PathF.pointToName(FileNames[0]));
      else
        SendTitle=StrF.st(R.string.sendlistTitle);

      try
      {
        hostActivity.startActivity(Intent.createChooser(intent,SendTitle));
      }
      catch (android.content.ActivityNotFoundException ex)
      {
        // The first file being sent names the error.
        String Msg=String.format(StrF.st(R.string.sendmimeEr),
            PathF.pointToName(FileNames[0]));
        Toast.makeText(hostActivity,Msg,Toast.LENGTH_SHORT).show();
      }

      // Sets listViewer.updateOnResume whenever a share was attempted, even if the chooser failed.
      hostActivity.listViewer.updateOnResume=true;
    }
  }



  /**
   * Scans the external files directory for folders starting with TEMP_PREFIX. Each one's age comes
   * from the first run of digits in its name, and folders older than AGE_TO_DELETE seconds are
   * deleted.
   */
  public void deleteOld()
  {
	// deleteOld() launches on many occasions, so we do not want to poll
	// the folder too often when we call File.listFiles() below.

	long CurTime=System.currentTimeMillis();
	if (CurTime-lastOldDelete<60000)
	  return;
	lastOldDelete=CurTime;

    File filePath = hostActivity.getExternalFilesDir(null);
    if (filePath!=null)
    {
	  File SrcDir=new File(filePath.getAbsolutePath());
	  File[] files=SrcDir.listFiles();
      if (files!=null)
        for(File file : files)
        {
          String name=file.getName();
          // We ignore other files in this temporary folder.
          if (file.isDirectory() && name.startsWith(TEMP_PREFIX))
          {
            // Folder name contains its creation time in milliseconds.
            int st=0;
            // For a name like "_rartemp_open_5000", st stops at the '5' and fin stops after the
            // last '0', so the substring is "5000".
            while (st<name.length() && !Character.isDigit(name.charAt(st)))
              st++;
            int fin=st;
            while (fin<name.length() && Character.isDigit(name.charAt(fin)))
              fin++;
            long mstime=0;
            try
            {
              mstime=Long.valueOf(name.substring(st,fin));
            }
            catch (NumberFormatException e)
            {
            }
            // If no number could be parsed, mstime stays 0, the age equals the current time in
            // seconds, and the folder is deleted. Otherwise the folder is deleted once it is more
            // than 3600 seconds old.
            long DirAge=(CurTime-mstime)/1000;
            if (DirAge>AGE_TO_DELETE)
              CmdDelete.deleteItem(file,null,null);
          }
        }
    }
  }



  /**
   * Builds a diagnostic list of the MIME types known for common archive extensions, one "ext:mime"
   * line each, with "null" where none is known. Extensions are looked up as written, so "z" and
   * "Z" are both tried.
   */
  public static void ListMimeTypes(Activity hostActivity)
  {
    String mimeList="";
    String ext[]={"rar","zip","zipx","7z","arj","tar","gz","tgz","bz2","xz",
      "z","Z"};
    MimeTypeMap map=MimeTypeMap.getSingleton();
    for (String anExt : ext)
    {
      String mime=map.getMimeTypeFromExtension(anExt);
      mimeList+=anExt + ":" + ((mime!=null) ? mime:"null") + "\n";
    }

    DlgFragment.infoMsg(hostActivity,R.string.mimeList,mimeList,4);
  }



  /**
   * Returns a path only for ACTION_VIEW intents and null for any other action.
   */
  public String getNameToView()
  {
    Intent intent=hostActivity.getIntent();
    String Action=intent.getAction();
    String FileNameToOpen=null;

    if (Action!=null && Action.equals(android.content.Intent.ACTION_VIEW))
    {
      Uri intentUri=intent.getData();
      FileNameToOpen=uriToFilePath(intentUri);
    }
    return FileNameToOpen;
  }



  /**
   * A missing scheme or "file" uses the URI path directly. "content" first asks the provider for a
   * DATA column path and, if that path is missing or does not exist, copies the stream into a new
   * temporary folder. Any other scheme gives null. The result is null unless the final path
   * exists.
   */
  @SuppressWarnings("deprecation")
  private String uriToFilePath(Uri intentUri)
  {
    String FileNameToOpen=null;
    if (intentUri!=null)
    {
      String Scheme=intentUri.getScheme();
      if (Scheme!=null && !Scheme.equals("file"))
      {
        if (Scheme.equals("content"))
        {
          // First try to get a real file path from the content provider.
          ContentResolver resolver=hostActivity.getContentResolver();
          String[] filePathColumn={MediaStore.Images.Media.DATA};
          Cursor cursor=null;

          try
          {
            // Any exception while querying or reading the column is swallowed, leaving
            // FileNameToOpen as it was.
            cursor=resolver.query(intentUri,filePathColumn,null,null,null);
            if (cursor!=null)
            {
              cursor.moveToFirst();
              FileNameToOpen=cursor.getString(0);
            }
          }
          catch (Exception e)
          {
          }
          if (cursor!=null)
            cursor.close();

          // Check if we successfully got an existing file name. If not, let us
          // get a display name, create output file with this name in a new
          // temporary folder, copy the content and return this new file name.

          if (FileNameToOpen==null || !new File(FileNameToOpen).exists())
          {
            String FileName=FileNameToOpen;
            Cursor nameCursor=null;
            try
            {
              nameCursor=hostActivity.getContentResolver().query(intentUri,
                  new String[]{OpenableColumns.DISPLAY_NAME},null,null,null);
            }
            catch (Exception e)
            {
            }
            if (nameCursor!=null)
            {
              nameCursor.moveToFirst();
              int nameIndex=nameCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
              if (nameIndex>=0)
                try
                {
                  FileName=nameCursor.getString(nameIndex);
                }
                catch (Exception e)
                {
                }
              nameCursor.close();
            }

            // Used when the provider offers neither a path nor a display name.
            if (FileName==null)
              FileName="filename.ext";

            String TempDir=getNewTempDir();
            if (TempDir!=null)
            {
              // Created here because getNewTempDir only builds the path.
              File FolderObj=new File(TempDir); FolderObj.mkdir();
              // Use only the name part, so the file stays inside the temporary folder.
              FileNameToOpen=PathF.addEndSlash(TempDir)+new File(FileName).getName();

              boolean success=true;
              InputStream input=null;
              FileOutputStream output=null;
              try
              {
                input=hostActivity.getContentResolver().openInputStream(intentUri);
                output=new FileOutputStream(FileNameToOpen);
                int bytesRead;
                byte[] buffer=new byte[32768];
                try
                {
                  // The loop copies in 32 KB chunks until read returns 0 or -1.
                  while ((bytesRead=input.read(buffer))>0)
                    output.write(buffer,0,bytesRead);
                }
                catch (IOException e2)
                {
                  DlgFragment.infoMsg(hostActivity,R.string.abortedEr,
                      StrF.st(R.string.readwriteEr),4);
                  success=false;
                }
              }
              catch (Exception e1)
              {
                DlgFragment.infoMsg(hostActivity,R.string.abortedEr,String.format(
                    StrF.st(R.string.opencache_er),FileName),4);
                success=false;
              }
              if (input!=null)
                try
                {
                  input.close();
                }
                catch (Exception e)
                {
                }
              if (output!=null)
                try
                {
                  output.close();
                }
                catch (Exception e)
                {
                }

              // When copying fails the partial result is not used, and the method returns null.
              if (!success)
                FileNameToOpen=null;
            }
            else
              FileNameToOpen=null;
          }
        }
        else
          FileNameToOpen=null;
      }
      else
        FileNameToOpen=intentUri.getPath();
      if (FileNameToOpen!=null && !(new File(FileNameToOpen)).exists())
        FileNameToOpen=null;
    }
    return FileNameToOpen;
  }



  /**
   * SEND reads a single EXTRA_STREAM URI and SEND_MULTIPLE reads a list. Paths keep the order of
   * the URIs. A missing stream, or any URI that cannot be turned into a path, shows one error and
   * returns null for the whole set. Other actions return null without a message.
   */
  public String[] getSentFiles()
  {
    String[] FileNames=null;
    Intent intent=hostActivity.getIntent();
    String Action=intent.getAction();

    if (Action!=null &&
        (Action.equals(Intent.ACTION_SEND) ||
         Action.equals(Intent.ACTION_SEND_MULTIPLE)))
    {
      // Let's receive multiple files if applicable and fill filenames array.
      ArrayList<Uri> StreamUriList;
      if (Action.equals(Intent.ACTION_SEND_MULTIPLE))
      {
        StreamUriList=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (StreamUriList==null)
        {
          DlgFragment.infoMsg(hostActivity,R.string.extractlistEr,
              StrF.st(R.string.extractEr),6);
          return null;
        }
      }
      else
      {
        StreamUriList=new ArrayList<Uri>();
        Uri uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri==null)
        {
          DlgFragment.infoMsg(hostActivity,R.string.extractlistEr,
              StrF.st(R.string.extractEr),6);
          return null;
        }
        StreamUriList.add(uri);
      }

      FileNames=new String[StreamUriList.size()];
      for (int i=0;i<StreamUriList.size();i++)
      {
        String fnm=uriToFilePath(StreamUriList.get(i));
        if (fnm!=null)
          FileNames[i]=fnm;
        else
        {
          DlgFragment.infoMsg(hostActivity,R.string.extractlistEr,
              StrF.st(R.string.extractEr),6);
          return null;
        }
      }
    }
    return FileNames;
  }
}
