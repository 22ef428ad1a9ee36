/*
 * Builds the long-press menu for one row and runs the chosen command. processLongClick offers only
 * the commands that fit the row and the list mode, and run dispatches the chosen position. Copy
 * and Cut store names in the shared Clipboard and refresh the options menu, so that doPaste can
 * later copy or move those names into whatever folder is open then. The other commands start
 * activities, whose results come back to MainActivity under the request codes used here.
 */
package com.ralnevex.rar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

// The long-press menu of a file list row.
public class ContextMenu
{
  /**
   * These codes index TITLES, so the two must stay in the same order.
   */
  private static final int CMD_COPY=0, CMD_CUT=1, CMD_RENAME=2, CMD_TEST=3, CMD_NEWFOLDER=4, CMD_SELECT=5;
  private static final int[] TITLES={R.string.list_copy, R.string.list_cut, R.string.list_rename,
    R.string.list_test, R.string.list_new_folder, R.string.list_select_mask};

  MainActivity activity;
  FileListViewer list;

  ContextMenu(MainActivity activity, FileListViewer list)
  {
    this.activity=activity;
    this.list=list;
  }

  public void processLongClick(View view, int position)
  {
    final ListItem li=list.fileList.get(position);
    // Dummy rows are offered only New folder (outside archives) and Select.
    boolean realItem=!li.isDummy();
    // Maps dialog positions to command codes, since the set varies. Inside an archive a real row
    // gets RENAME and SELECT, so position 1 runs CMD_SELECT.
    final ArrayList<Integer> cmds=new ArrayList<>();
    if (realItem && !list.arcMode)
    {
      cmds.add(CMD_COPY);
      cmds.add(CMD_CUT);
    }
    if (realItem)
      cmds.add(CMD_RENAME);
    // Test is offered only for a single non-folder row with an archive name outside archive mode.
    if (realItem && !list.arcMode && !li.dir && PathF.isArcName(li.name))
      cmds.add(CMD_TEST);
    if (!list.arcMode)
      cmds.add(CMD_NEWFOLDER);
    cmds.add(CMD_SELECT);

    String[] titles=new String[cmds.size()];
    for (int I=0;I<titles.length;I++)
      titles[I]=StrF.st(TITLES[cmds.get(I)]);
    new AlertDialog.Builder(activity).setTitle(li.name).setItems(titles, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        run(cmds.get(which), li);
      }
    }).show();
  }

  // The selection when the row is part of it, else the row alone.
  private String[] names(ListItem li)
  {
    // A long press on a selected row acts on the whole selection; on any other row it acts on that
    // row's full path alone.
    if (li.selected)
      return list.getSelected(false);
    return new String[]{PathF.addEndSlash(list.curDir)+li.name};
  }

  private void run(int cmd, ListItem li)
  {
    switch (cmd)
    {
      case CMD_COPY:
      case CMD_CUT:
        Clipboard.getInstance().set(names(li), cmd==CMD_CUT);
        // Rebuilds the options menu so it switches to Paste now that the clipboard is set.
        activity.supportInvalidateOptionsMenu();
        break;
      case CMD_RENAME:
        Intent rename=new Intent(activity, Rename.class);
        if (list.arcMode)
        {
          rename.putExtra("arcname", list.getArcName());
          // The name inside the archive is the prefix, the archive folder and the row name; at the
          // archive root arcDir is empty, so no slash is added: arcDir "docs" and "a.txt" give
          // prefix + "docs/a.txt".
          rename.putExtra("fname", li.namePrefix+(list.arcDir.isEmpty() ? "":list.arcDir+"/")+li.name);
        }
        else
        {
          rename.putExtra("arcname", "");
          rename.putExtra("fname", PathF.addEndSlash(list.curDir)+li.name);
        }
        activity.startActivityForResult(rename, 22);
        break;
      case CMD_TEST:
        ArrayList<String> arcs=new ArrayList<>();
        // The selection may hold folders or other files, so only archive files are passed on for
        // testing.
        for (String name : names(li))
          if (PathF.isArcName(name) && !new File(name).isDirectory())
            arcs.add(name);
        LibCmdData data=new LibCmdData();
        data.arcName="";
        data.fileNames=arcs.toArray(new String[0]);
        Intent test=new Intent(activity, BackgroundCommand.class);
        test.putExtra("cmdoptype", 3);
        test.putExtra("cmddata", data);
        activity.startActivityForResult(test, 6);
        break;
      case CMD_NEWFOLDER:
        Intent folder=new Intent(activity, NewFolder.class);
        folder.putExtra("destpath", list.curDir);
        activity.startActivityForResult(folder, 19);
        break;
      case CMD_SELECT:
        activity.startActivityForResult(new Intent(activity, SelectionMenu.class), 29);
        break;
    }
  }

  // Copies or moves the clipboard's names into the current folder; a move empties the clipboard.
  public static void doPaste(MainActivity activity, FileListViewer list)
  {
    Clipboard cb=Clipboard.getInstance();
    if (list.arcMode || cb.names==null)
    {
      Toast.makeText(activity, R.string.not_avail, Toast.LENGTH_SHORT).show();
      return;
    }
    LibCmdData data=new LibCmdData();
    data.fileNames=cb.names;
    data.destPath=list.curDir;
    data.deleteFiles=cb.move;
    // A copy keeps the names for further pastes; a move clears them before the command starts, so
    // they cannot be moved twice.
    if (cb.move)
    {
      cb.clear();
      activity.supportInvalidateOptionsMenu();
    }
    list.stopFileWatching();
    Intent intent=new Intent(activity, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 8);
    intent.putExtra("cmddata", data);
    activity.startActivityForResult(intent, 20);
  }
}
