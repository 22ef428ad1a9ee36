/*
 * Shows either a file-system folder or one folder inside an opened archive in the same list, and
 * arcMode decides which. Opening an archive starts a BackgroundCommand activity.
 * openArchiveComplete then takes the listing from the shared App object, and displayArcFiles
 * builds the visible folder from the flat entry list. Selection helpers return the selected items
 * as full names, a fixed list or a single "*" mask. History entries are a folder path, or an
 * archive name joined to its inner folder by HISTORY_SEPARATOR, and historyLock stops refreshes
 * and history replays from recording new entries.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileListViewer extends FileListBase {
  App app;

  /**
   * Flat list of every archive entry, with each name a path inside the archive; displayArcFiles
   * filters it by arcDir.
   */
  ArrayList<ListItem> arcList;

  OpenExternalFile openExternal;
  String lastArcName;
  /**
   * Cleared by readFiles; when set, a "not an archive" result also shows a message before the file
   * is opened as a plain file.
   */
  boolean processingExternalOpen;
  /**
   * When non-null, getSelected returns this array unchanged, whatever is marked in the list.
   */
  String[] fixedSelection;
  /**
   * Set when the selection was made automatically, so that autoUnselectAll may clear it later.
   */
  boolean autoSelected;

  FileListViewer(MainActivity activity, OpenExternalFile openExternal)
  {
    super(activity, R.layout.fragment_file_list_viewer, true);
    app=App.ctx();

    // The start folder comes from shared preferences and falls back to the external storage root.
    curDir=SystemF.getSharedPref().getString("prefs_start_folder", Environment.getExternalStorageDirectory().getAbsolutePath());
    arcMode=false;
    hostActivity=activity;
    this.openExternal=openExternal;
    status=new Status(this);
  }
  @Override
  public void saveState(Bundle state)
  {
    super.saveState(state);

    state.putString("arcDir", arcDir);
    state.putString("lastArcName", lastArcName);
    state.putBoolean("autoSelected", autoSelected);
    state.putSerializable("arcinfo", arcInfo);
    state.putStringArray("fixedSelection", fixedSelection);

    // The archive listing goes through the App object rather than the Bundle; setState takes it
    // back and clears the field.
    app.arcList=arcList;
  }

  @Override
  public void setState(Bundle state)
  {
    super.setState(state);

    arcDir=state.getString("arcDir");
    lastArcName=state.getString("lastArcName");
    autoSelected=state.getBoolean("autoSelected");
    arcInfo=(InfoArchive.ArcInfo)state.getSerializable("arcinfo");
    fixedSelection=state.getStringArray("fixedSelection");

    arcList=app.arcList;
    app.arcList=null;

    // If archive mode was saved but either listing is gone, the archive is reopened; arcMode is
    // cleared first so that openArchiveComplete can switch it on again.
    if (arcMode && (arcList==null || fileList==null))
    {
      arcMode=false;
      openArchive(lastArcName, arcDir);
    }
    else
    {
      setStatus();
      displayFiles();
    }
  }

  void setStatus()
  {
    if (arcMode)
      status.setDir(lastArcName, "/"+arcDir);
    else
      status.setDir(null, curDir);
  }

  public void readFiles()
  {
    processingExternalOpen=false;
    arcMode=false;
    status.setDir(null, curDir);

    super.readFiles(null, false);
  }

  /**
   * Dummy items are ignored, so a list holding only dummy items counts as all selected.
   */
  public boolean isAllSelected()
  {
    for (ListItem li : fileList)
      if (!li.isDummy() && !li.selected)
        return false;
    return true;
  }

  // If all items are selected, none has a name prefix and wildcards are allowed,
  // a single "*" mask for the current directory is returned instead of separate names.
  public String[] getSelected(boolean wildcards)
  {
    if (fixedSelection!=null)
      return fixedSelection;

    // onlyFiles stays true only if every non-dummy item is selected and has an empty prefix; three
    // such items with wildcards give one name, the folder plus "*", while a single item falls
    // through to the name list.
    boolean onlyFiles=true;
    int selcnt=0;
    for (ListItem li : fileList)
      if (!li.isDummy())
      {
        if (li.selected)
          selcnt++;
        if (!li.selected || !li.namePrefix.isEmpty())
          onlyFiles=false;
      }

    if (onlyFiles && wildcards && selcnt>1)
    {
      String name="*";
      String selName[]=new String[1];
      selName[0]=PathF.addEndSlash(arcMode ? arcDir : curDir)+name;
      return selName;
    }

    int selIndex=0;
    String[] selName=new String[selcnt];

    // Each name is the prefix, then the folder, then the item name; the prefix is "/" for archive
    // entries stored with a leading slash.
    for (ListItem li : fileList)
      if (li.selected && !li.isDummy())
        selName[selIndex++]=li.namePrefix+PathF.addEndSlash(arcMode ? arcDir : curDir)+li.name;
    return selName;
  }

  public boolean isAnythingSelected()
  {
    for (ListItem li : fileList)
      if (li.selected && !li.isDummy())
        return true;
    return false;
  }

  public int getSelectedCount()
  {
    int selcnt=0;
    for (ListItem li : fileList)
      if (li.selected)
        if (!li.isDummy())
          selcnt++;
    return selcnt;
  }

  public void selectAll(boolean select)
  {
    for (ListItem li : fileList)
      if (!li.isDummy())
        li.selected=select;
    ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
  }

  public void setFixedSelection(String[] selection)
  {
    fixedSelection=selection;
    // A null array or one with more than 30 names is stored for getSelected, but nothing is marked
    // in the list.
    if (selection==null || selection.length>30)
      return;

    String[] names=new String[selection.length];
    // Each path is reduced with PathF.pointToName so that it can be compared with the list item
    // names.
    for (int I=0;I<selection.length;I++)
      names[I]=PathF.pointToName(selection[I]);
    for (ListItem li : fileList)
    {
      if (!li.isDummy())
        for (String name : names)
          if (li.name.equals(name))
            li.selected=true;
    }
    ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
    if (names.length>0)
      goTo(names[0]);
  }

  public void selectArchives()
  {
    for (ListItem li : fileList)
    {
      if (!li.isDummy() && !li.dir && PathF.isArcName(li.name))
        li.selected=true;
    }
    ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
  }

  void autoSelectAll(boolean archivesOnly)
  {
    if (!isAnythingSelected())
    {
      // Outside an archive with archivesOnly, only files with archive names are selected; inside
      // an archive everything is selected.
      if (archivesOnly && !arcMode)
        selectArchives();
      else
        selectAll(true);
      autoSelected=true;
      status.setSelected();
    }
  }

  void autoUnselectAll()
  {
    if (autoSelected)
    {
      selectAll(false);
      autoSelected=false;
      setStatus();
    }
  }

  @Override
  public void changeDir(String dirName)
  {
    // The current location is recorded before moving.
    historyAdd();

    String arcSelectName = null;

    if (arcMode)
    {
      // A full path leaves the archive for that folder, and the cursor is then placed on the
      // archive name.
      if (PathF.isFullPath(dirName))
      {
        curDir=super.changeDir(curDir, dirName);
        arcSelectName=lastArcName;
        arcMode=false;
      }
      else
        if (arcDir.isEmpty() && dirName.equals(".."))
        {
          arcSelectName=lastArcName;
          arcMode=false;
        }
        else
        {
          // The old folder positions the cursor, so going up lands on the subfolder just left; the
          // root is kept as "" and not "/".
          arcSelectName=arcDir;
          arcDir = super.changeDir(arcDir, dirName);
          if (arcDir.equals("/"))
           arcDir="";
        }
    }
    else
    {
      arcSelectName=curDir;
      curDir=super.changeDir(curDir, dirName);
    }

    if (arcMode)
      displayArcFiles();
    else
      readFiles();
    if (arcSelectName!=null)
      goTo(arcSelectName);
  }

  @Override
  public void openArchive(String arcName, String arcFolder)
  {
    // A zero lastFileReadTime means nothing has been listed yet, so there is no location to
    // record.
    if (lastFileReadTime!=0)
      historyAdd();

    // A full path moves curDir to its folder, and a relative name is joined to curDir.
    if (PathF.isFullPath(arcName))
      curDir=PathF.removeNameFromPath(arcName);
    else
      arcName=PathF.addEndSlash(curDir)+arcName;

    LibCmdData data=new LibCmdData();
    data.arcName=arcName;
    Intent cmdIntent=new Intent(hostActivity, BackgroundCommand.class);
    cmdIntent.putExtra("cmdoptype", 5);
    cmdIntent.putExtra("cmddata", data);
    hostActivity.startActivityForResult(cmdIntent, 8);

    // Stored now so that openArchiveComplete and setStatus can use them when the result Intent
    // arrives.
    lastArcName=arcName;
    arcDir=arcFolder;
  }

  public void openArchiveComplete(Intent data)
  {
    // A missing rarx reads as 7; 1 shows an error, 0 with a listing enters archive mode, and 6
    // hands the file to openUnarchived.
    int rarx=data.getIntExtra("rarx", 7);
    if (rarx==1)
      Toast.makeText(hostActivity, R.string.details_archive_error, Toast.LENGTH_SHORT).show();
    else
      if (rarx==0 && app.arcListResult!=null)
      {
        stopFileWatching();

        arcMode=true;
        arcInfo=(InfoArchive.ArcInfo)data.getSerializableExtra("arcinfo");
        arcList=app.arcListResult;
        // The listing is cleared from App once taken, so only this object holds it.
        app.arcListResult=null;
        displayArcFiles();
      }
      else
      {
        if (rarx==0 && app.arcListResult==null)
          DlgFragment.infoMsg(hostActivity, R.string.unrar_title, StrF.st(R.string.too_many_files_in_archive), 4);
        if (rarx==6)
        {
          if (processingExternalOpen)
            DlgFragment.infoMsg(hostActivity, R.string.unrar_title, String.format(StrF.st(R.string.not_archive_file), lastArcName), 4);
          openExternal.openUnarchived(lastArcName);
        }
        // The file-system view is reloaded only if nothing was listed before or app.fileList is
        // null.
        if (lastFileReadTime==0 || app.fileList==null)
          readFiles();
      }
  }

  private void displayArcFiles()
  {
    status.setDir(lastArcName, "/"+arcDir);
    try
    {
      if (fileList==null)
        fileList=new ArrayList<>();
      fileList.clear();
      // Example with arcDir "docs": "docs/img/a.png" has '/' at 4, so the offset becomes 5 and
      // "img" becomes a folder; "docs2/x" has '2' at 4 and is skipped; "/docs/b.txt" gets prefix
      // "/" and offset 1.
      int dirLen=arcDir.length();

      for (ListItem li : arcList)
      {
        ListItem ali=new ListItem(li);
        int subPartOffset=0;
        if (ali.name.startsWith("/"))
        {
          subPartOffset=1;
          ali.namePrefix="/";
        }
        else
          ali.namePrefix="";
        int namelen=ali.name.length();
        int checklen=Math.min(dirLen, namelen-subPartOffset);
        // The comparison is case-sensitive, because ignoreCase is false; with arcDir "" checklen
        // is 0, so every entry matches.
        if (arcDir.regionMatches(false, 0, ali.name, subPartOffset, checklen))
        {
          if (checklen>0)
            if (subPartOffset+checklen<namelen && ali.name.charAt(subPartOffset+checklen)=='/')
              subPartOffset+=checklen+1;
            else
              continue;

          int slashPos=ali.name.indexOf('/', subPartOffset);
          if (slashPos!=-1)
          {
            ali.name=ali.name.substring(subPartOffset, slashPos);
            ali.dir=true;
            // Items for implied folders have their sizes zeroed, because they stand for a folder
            // and not for the entry's file.
            ali.size=ali.packedSize=0;
          }
          else
            ali.name=ali.name.substring(subPartOffset, namelen);

          if (ali.name.isEmpty()) // Directory entry itself.
            continue;

          // Several entries under the same subfolder give one folder item; a linear scan of
          // fileList checks for an existing folder item with that name.
          if (ali.dir)
          {
            boolean found=false;
            for (int I=0;I<fileList.size();I++)
            {
              ListItem dli=fileList.get(I);
              if (dli.dir && dli.name.equals(ali.name))
              {
                found=true;
                break;
              }
            }
            if (found)
              continue;
          }
          fileList.add(ali);
        }
      }
      addUpDir();
    }
    catch(OutOfMemoryError ee)
    {
      // Not enough memory for the archive listing, fall back to the file system view.
      arcList.clear();
      fileList.clear();
      // The partial lists are dropped before readFiles reloads the folder; displaySorted still
      // runs after this fallback.
      System.gc();
      Toast.makeText(hostActivity, R.string.details_archive_error, Toast.LENGTH_SHORT).show();
      arcMode=false;
      readFiles();
    }
    displaySorted();
  }

  public String getDir()
  {
    return curDir;
  }

  public String getArcDir()
  {
    return arcMode ? arcDir:"";
  }

  @Override protected void dirContentsChanged()
  {
    update(true, true);
  }

  public void update(boolean skipInArc, boolean preservePosition)
  {
    // skipInArc lets dirContentsChanged ignore file-system changes while an archive is shown.
    if (skipInArc && arcMode)
      return;

    this.preservePosition=preservePosition;
    historyLock=true;
    // If the archive file has vanished, the file-system folder is read instead.
    if (arcMode && new File(lastArcName).exists())
      openArchive(lastArcName, arcDir);
    else
      readFiles();
    historyLock=false;
  }
  public String getArcName()
  {
    return arcMode ? lastArcName:"";
  }

  @Override protected void processClick(ListItem ali)
  {
    if (ali.dir)
      changeDir(ali.name);
    else if (arcMode)
      openExternal.openArchived(lastArcName, ali.namePrefix+PathF.addEndSlash(arcDir)+ali.name);
    else
    {
      // For a .rev file only that item is selected and marked as automatic, and then the repair
      // dialog is offered.
      if (ali.name.endsWith(".rev"))
      {
        selectAll(false);
        ali.selected=true;
        autoSelected=true;
        CmdRepair.askRepair(hostActivity, this);
      }
      else
        if (!openExternal.openAsFile(PathF.addEndSlash(curDir)+ali.name))
          openArchive(ali.name, "");
    }
  }
  @Override protected void processLongClick(View view, int position)
  {
    new ContextMenu(hostActivity, this).processLongClick(view, position);
  }

  public boolean historyBack()
  {
    for (;;)
    {
      String lastName=historyGet();
      if (lastName==null)
        return false;
      // The separator is escaped because split takes a regular expression; entries whose path no
      // longer exists are popped and skipped.
      String[] nameParts=lastName.split("\\"+HISTORY_SEPARATOR);
      if (nameParts.length<1)
        return false;
      File f=new File(nameParts[0]);
      if (!f.exists())
      {
        // Skip history entries pointing to files which no longer exist.
        continue; 
      }
      historyLock=true;
      if (f.isDirectory())
        changeDir(nameParts[0]);
      else
      {
        String histArcDir = nameParts.length==2 ? nameParts[1] : "";
        // Already in archive mode, only arcDir is replaced and the listing is redrawn, without
        // reopening the archive.
        if (arcMode)
        {
          // Remember the current archive folder to position the cursor on it.
          String prevArcDir=arcDir;

          arcDir=histArcDir;
          displayArcFiles();
          goTo(prevArcDir);
        }
        else
          openArchive(nameParts[0], histArcDir);
      }
      historyLock=false;
      return true;
    }
  }

  @Override
  public void historyAdd()
  {
    // While historyLock is set, navigation caused by a refresh or a history replay is not
    // recorded.
    if (!historyLock)
      if (arcMode)
        super.historyAdd(lastArcName+HISTORY_SEPARATOR+arcDir);
      else
        super.historyAdd(curDir);
  }
};
