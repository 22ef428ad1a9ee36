package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

/**
 * The archive name and options screen (request 1) and the start of archiving (opType 1, request 4).
 */
public class CmdAdd
{
  // The default name is the single item's name, or the folder's name for several items.
  public static void getArcName(Activity activity,String[] names,String folder)
  {
    if (names==null || names.length==0)
    {
      Toast.makeText(activity,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    String name;
    // A "folder/*" mask stands for the whole folder.
    if (names.length==1 && !names[0].endsWith("*"))
    {
      name=PathF.pointToName(names[0]);
      if (!new File(names[0]).isDirectory())
        name=PathF.setExt(name,null);
    }
    else
      name=PathF.pointToName(PathF.removeEndSlash(folder));
    Intent intent=new Intent(activity,GetArcNameActivity.class);
    // The general page reads "arcname" and fits the extension to the format.
    intent.putExtra("arcname",PathF.addEndSlash(folder)+name+".rar");
    activity.startActivityForResult(intent,1);
  }

  public static void doOptAdd(MainActivity activity,FileListViewer listViewer,Intent intent)
  {
    LibCmdData cmdData=new LibCmdData();
    cmdData.fileNames=listViewer.getSelected(false); // Full names, no "*" mask.
    String arcName=intent.getStringExtra("arcname");
    // A name without a folder goes to the current folder.
    if (!PathF.isFullPath(arcName))
      arcName=PathF.addEndSlash(listViewer.getDir())+arcName;
    cmdData.arcName=arcName;
    cmdData.arcFormat=intent.getIntExtra("arcfmt",0);
    cmdData.rar4=intent.getBooleanExtra("rar4",false);
    cmdData.deleteFiles=intent.getBooleanExtra("delfiles",false);
    cmdData.solid=intent.getBooleanExtra("solid",false);
    char[] psw=intent.getCharArrayExtra("respsw");
    // The password counts when the password screen answered "Y"; an empty one means none.
    boolean pswSet="Y".equals(intent.getStringExtra("resstr")) && psw!=null && psw.length>0;
    cmdData.password=pswSet ? psw:null;
    cmdData.compMethod=intent.getIntExtra("compmethod",3);
    cmdData.dictSize=intent.getIntExtra("dictsize",0);
    cmdData.recoverySize=intent.getIntExtra("rrsize",0);
    cmdData.volSize=intent.getLongExtra("volsize",0);
    cmdData.volPause=intent.getBooleanExtra("volpause",false);
    cmdData.recVolNumber=intent.getIntExtra("recvolnum",0);
    cmdData.testArchived=intent.getBooleanExtra("testarchived",false);
    cmdData.separateArc=intent.getBooleanExtra("separc",false);
    cmdData.blake2=intent.getBooleanExtra("useblake2",false);
    cmdData.showTime=intent.getBooleanExtra("showtime",false);
    cmdData.genArcName=intent.getBooleanExtra("genaname",false);
    cmdData.generateMask=intent.getStringExtra("anamemask");

    Intent cmdIntent=new Intent(activity,BackgroundCommand.class);
    cmdIntent.putExtra("cmdoptype",1);
    cmdIntent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(cmdIntent,4);
  }
}
