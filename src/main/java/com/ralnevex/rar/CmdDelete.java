package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

/**
 * Deletes files and folders, or names inside an archive, after a yes/no prompt.
 */
public class CmdDelete
{
  // Asks to delete the selection. The answer comes to the activity's onDlgClick as type 2.
  public static void askDelete(Activity activity,FileListViewer list)
  {
    if (!list.isAnythingSelected())
    {
      Toast.makeText(activity,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    String[] sel=list.getSelected(false);
    String text;
    if (sel.length==1)
      text=String.format(StrF.st(R.string.fo_delete_one),PathF.pointToName(sel[0]));
    else
    {
      StringBuilder names=new StringBuilder();
      for (String name : sel)
        names.append('\n').append(PathF.pointToName(name));
      text=String.format(StrF.st(R.string.fo_delete_many),sel.length)+"\n"+names;
    }
    DlgFragment.askYesNo(activity,R.string.fo_delete_title,text,2);
  }

  // An empty arcName deletes files and folders, otherwise names inside the archive.
  public static void doDelete(Activity activity,String arcName,String[] names)
  {
    LibCmdData data=new LibCmdData();
    data.arcName=arcName;
    data.fileNames=names;
    Intent intent=new Intent(activity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",4);
    intent.putExtra("cmddata",data);
    activity.startActivityForResult(intent,7);
  }

  // Removes a file or a folder with its contents. task and api are null for the temporary
  // folder cleanup, which neither cancels nor reports.
  public static void deleteItem(File file,BackgroundFragment.BackgroundAsyncTask task,BackgroundAPI api)
  {
    // A symlinked folder is removed as a link, its target is kept.
    if (file.isDirectory() && !SystemF.isSymlink(file))
    {
      String[] names=file.list();
      if (names!=null)
        for (String name : names)
        {
          if (task!=null && task.isCancelled())
            return;
          deleteItem(new ExFile(file,name),task,api);
        }
    }
    if (task!=null && task.isCancelled())
      return;
    if (!file.delete() && file.exists() && api!=null)
      api.addMessage(Messages.UIERROR_FILEDELETE.ordinal(),
        String.format(StrF.st(R.string.msg_filedelete),file.getAbsolutePath()),true);
  }
}
