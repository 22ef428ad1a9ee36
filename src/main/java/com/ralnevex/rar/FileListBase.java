/*
 * Reads a folder into a list of ListItem rows, adds a ".." row, sorts and shows them through
 * FileListAdapter, and hands clicks to the subclass. It keeps a Back history of up to 100 entries
 * and, in archive mode, moves the open archive to the front of the "ArcHistory" preference. When
 * watching is on, a FileObserver on the shown folder posts a delayed refresh to the main thread,
 * held back while the activity is paused and run on resume. The row list is also stored in App, so
 * saveState and setState can carry it across activity recreation.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The file list shown in activity_main: reads folders, sorts and shows rows, keeps the Back
 * history, watches the shown folder and answers the navigation panel.
 */
public abstract class FileListBase
{
  // Separates an archive name from the folder inside it in history entries.
  public static final String HISTORY_SEPARATOR="|";
  /**
   * Back history entries beyond this are dropped from the oldest end.
   */
  private static final int HISTORY_MAX=100;
  /**
   * Length cap of the "ArcHistory" preference list.
   */
  private static final int ARC_HISTORY_MAX=20;

  MainActivity hostActivity;
  String curDir;
  boolean arcMode;
  String arcDir;
  /**
   * The rows shown; also held by App and by the current adapter.
   */
  ArrayList<ListItem> fileList;
  Status status;
  InfoArchive.ArcInfo arcInfo;
  ListView listView;
  long lastFileReadTime;
  /**
   * One-shot: the next displayFiles keeps the scroll position, then clears it.
   */
  boolean preservePosition;
  boolean historyLock;
  // Set when the folder changed while paused, or by a caller wanting a refresh on return.
  boolean updateOnResume;

  private ArrayList<String> history=new ArrayList<>();
  private boolean watchFolder;
  private FileObserver observer;
  private boolean paused;
  private String arcHistoryName;
  /**
   * Main looper handler, so folder events from the observer thread are handled on the UI thread.
   */
  private final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * Posted by the observer; while paused it only marks the list for refresh on resume.
   */
  private final Runnable changed=new Runnable()
  {
    public void run()
    {
      if (paused)
        updateOnResume=true;
      else
        dirContentsChanged();
    }
  };

  /**
   * Inflates layoutRes into list_frame of the activity and passes clicks and long clicks on rows
   * to the subclass.
   */
  FileListBase(MainActivity activity, int layoutRes, boolean watchFolder)
  {
    hostActivity=activity;
    this.watchFolder=watchFolder;
    ViewGroup frame=(ViewGroup)activity.findViewById(R.id.list_frame);
    View v=LayoutInflater.from(activity).inflate(layoutRes, frame, false);
    frame.addView(v);
    listView=(ListView)v.findViewById(R.id.file_list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The adapter shows fileList in order, so the position is an index into it.
        processClick(fileList.get(position));
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        processLongClick(view, position);
        return true;
      }
    });
  }

  // Reads curDir, or dir when given, into fileList and shows it.
  public void readFiles(String dir, boolean keepSelection)
  {
    if (dir!=null)
      curDir=dir;
    ArrayList<String> selected=new ArrayList<>();
    // Selection is kept by name, so a file that survived the reread stays selected.
    if (keepSelection && fileList!=null)
      for (ListItem li : fileList)
        if (li.selected)
          selected.add(li.name);

    ArrayList<ListItem> list=new ArrayList<>();
    File[] files=new File(curDir).listFiles();
    // listFiles gives null for an unreadable folder; the list then holds only the ".." row, if
    // any.
    if (files==null)
      Toast.makeText(hostActivity, String.format(StrF.st(R.string.fmt_fileopen_error), curDir), Toast.LENGTH_SHORT).show();
    else
      for (File f : files)
      {
        ListItem li=new ListItem();
        li.namePrefix="";
        li.name=f.getName();
        li.dir=f.isDirectory();
        li.size=li.dir ? 0:f.length();
        li.mtime=f.lastModified();
        li.selected=selected.contains(li.name);
        list.add(li);
      }
    fileList=list;
    // App keeps the same list, which setState reads back after the activity is recreated.
    App.ctx().fileList=fileList;
    addUpDir();
    lastFileReadTime=System.currentTimeMillis();
    // Watching moves to the folder just read.
    startFileWatching();
    displaySorted();
  }

  // Returns the folder reached from dir by dirName: a full path, ".." or a subfolder.
  public String changeDir(String dir, String dirName)
  {
    // A full path loses a trailing slash, except the root itself: "/sdcard/" gives "/sdcard", "/"
    // stays "/".
    if (PathF.isFullPath(dirName))
      return dirName.length()>1 ? PathF.removeEndSlash(dirName):dirName;
    if (dirName.equals(".."))
    {
      String parent=PathF.removeNameFromPath(dir);
      // An empty parent of a full path means the root, so "/" is returned; a relative path keeps
      // the empty result.
      return parent.isEmpty() && PathF.isFullPath(dir) ? "/":parent;
    }
    // An empty folder yields the bare name, e.g. "" and "docs" give "docs"; otherwise "a" and
    // "docs" give "a/docs".
    return dir.isEmpty() ? dirName:PathF.addEndSlash(dir)+dirName;
  }

  public abstract void changeDir(String dirName);

  public abstract void openArchive(String arcName, String arcFolder);

  public abstract String getArcName();

  protected abstract void processClick(ListItem ali);

  protected abstract void processLongClick(View view, int position);

  protected abstract void dirContentsChanged();

  // Adds ".." on top, except at the file system root. At the archive root it leaves the archive.
  public void addUpDir()
  {
    if (!arcMode && curDir.equals("/"))
      return;
    ListItem up=new ListItem();
    up.name="..";
    up.namePrefix="";
    up.dir=true;
    // The flag marks that going up from here leaves the archive.
    if (arcMode && arcDir.isEmpty())
      up.flags=ListItem.FLAGS_ROOT_UPDIR;
    fileList.add(0, up);
  }

  // Dummies first, then folders, then files, by name ignoring case.
  public void displaySorted()
  {
    Collections.sort(fileList, (a, b) ->
    {
      if (a.isDummy()!=b.isDummy())
        return a.isDummy() ? -1:1;
      if (a.dir!=b.dir)
        return a.dir ? -1:1;
      return a.name.compareToIgnoreCase(b.name);
    });
    // Runs on each display, but arcHistoryAdd returns early for the archive already recorded;
    // outside an archive the name is reset, so reopening the same archive counts again.
    if (arcMode)
      arcHistoryAdd(getArcName());
    else
      arcHistoryName=null;
    displayFiles();
  }

  public void displayFiles()
  {
    // With no list yet, the folder is read; that read calls displaySorted, which comes back here.
    if (fileList==null)
    {
      readFiles(null, false);
      return;
    }
    int pos=listView.getFirstVisiblePosition();
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    // A new adapter is made only when fileList is a different object; the same list just gets
    // notified.
    if (adapter==null || adapter.list!=fileList)
      listView.setAdapter(new FileListAdapter(this, fileList));
    else
      adapter.notifyDataSetChanged();
    // Without preservePosition, the list scrolls to the top.
    listView.setSelection(preservePosition ? pos:0);
    preservePosition=false;
  }

  // Moves the list to the item of this name; a path counts by its last name.
  public void goTo(String name)
  {
    if (fileList==null || name==null)
      return;
    // A path counts by its last part, e.g. "/sdcard/Docs/" looks for "Docs".
    name=PathF.pointToName(PathF.removeEndSlash(name));
    for (int I=0;I<fileList.size();I++)
      if (fileList.get(I).name.equals(name))
      {
        listView.setSelection(I);
        return;
      }
  }

  private void startFileWatching()
  {
    // The old observer is stopped first, so at most one watches at a time.
    stopFileWatching();
    if (!watchFolder)
      return;
    observer=new FileObserver(curDir, FileObserver.CREATE|FileObserver.DELETE|
      FileObserver.MOVED_FROM|FileObserver.MOVED_TO|FileObserver.DELETE_SELF|FileObserver.MOVE_SELF)
    {
      @Override public void onEvent(int event, String path)
      {
        // Called on the observer's thread; a burst of changes makes one refresh.
        handler.removeCallbacks(changed);
        // Each event pushes the refresh back 500 ms, so copying ten files gives one refresh half a
        // second after the last event.
        handler.postDelayed(changed, 500);
      }
    };
    observer.startWatching();
  }

  public void stopFileWatching()
  {
    if (observer!=null)
      observer.stopWatching();
    observer=null;
    // A refresh already posted for the old folder is dropped too.
    handler.removeCallbacks(changed);
  }

  public abstract void historyAdd();

  public void historyAdd(String entry)
  {
    int last=history.size()-1;
    // An entry equal to the latest one is not repeated.
    if (last>=0 && history.get(last).equals(entry))
      return;
    history.add(entry);
    if (history.size()>HISTORY_MAX)
      history.remove(0);
  }

  // Takes the latest history entry, null when there is none.
  public String historyGet()
  {
    // The entry is removed, so repeated calls walk back through the history.
    return history.isEmpty() ? null:history.remove(history.size()-1);
  }

  // Puts the opened archive first in "ArcHistory" when the setting allows.
  private void arcHistoryAdd(String arcName)
  {
    if (arcName.equals(arcHistoryName))
      return;
    // The name is recorded before the setting is checked, so later displays of the same archive
    // skip the preference read.
    arcHistoryName=arcName;
    SharedPreferences sp=SystemF.getSharedPref();
    if (!sp.getBoolean("prefs_archistory", true))
      return;
    ArrayList<String> list=SystemF.prefStringsRead(sp, "ArcHistory");
    // Removing, then inserting at 0 moves a known archive to the front without a duplicate.
    list.remove(arcName);
    list.add(0, arcName);
    while (list.size()>ARC_HISTORY_MAX)
      list.remove(list.size()-1);
    SharedPreferences.Editor ed=sp.edit();
    SystemF.prefStringsSave(ed, "ArcHistory", list);
    ed.apply();
  }

  public void activityPaused()
  {
    paused=true;
  }

  public void activityResumed()
  {
    paused=false;
    if (updateOnResume)
    {
      updateOnResume=false;
      // The refresh missed while paused runs now, once.
      dirContentsChanged();
    }
  }

  public void navigationEvent(int group, int child, String name)
  {
    switch (group)
    {
      case NavDrawer.GROUP_COMMANDS:
        // Any command but adding a favorite opens the organize screen; both get the shown folder.
        Intent intent=new Intent(hostActivity, child==NavDrawer.COMMAND_FAV_ADD ? FavoritesAdd.class:FavoritesOrganize.class);
        intent.putExtra("favpath", curDir);
        hostActivity.startActivity(intent);
        break;
      case NavDrawer.GROUP_FAVORITES:
        ArrayList<String> paths=FavoritesAdd.getFavPaths();
        // The child index is checked because the stored list may have changed since the panel was
        // built.
        if (child<paths.size())
          goToPath(paths.get(child), false);
        break;
      case NavDrawer.GROUP_HISTORY:
        ArrayList<String> arcs=SystemF.prefStringsRead(SystemF.getSharedPref(), "ArcHistory");
        if (child<arcs.size())
          goToPath(arcs.get(child), true);
        break;
      case NavDrawer.GROUP_TOOLBAR:
        if (child==R.id.menu_about)
          hostActivity.startActivity(new Intent(hostActivity, AboutRAR.class));
        else if (child==R.id.menu_home)
          goToPath(SystemF.getSharedPref().getString("prefs_start_folder",
            Environment.getExternalStorageDirectory().getAbsolutePath()), false);
        break;
    }
  }

  private void goToPath(String path, boolean archive)
  {
    // A path that no longer exists only shows an error toast.
    if (!new File(path).exists())
      Toast.makeText(hostActivity, String.format(StrF.st(R.string.fmt_fileopen_error), path), Toast.LENGTH_SHORT).show();
    else if (archive)
      openArchive(path, "");
    else
      changeDir(path);
  }

  /**
   * The rows are not put in the bundle; App holds them instead.
   */
  public void saveState(Bundle state)
  {
    state.putString("curDir", curDir);
    state.putBoolean("arcMode", arcMode);
    state.putLong("lastFileReadTime", lastFileReadTime);
    state.putStringArrayList("history", history);
    App.ctx().fileList=fileList;
  }

  // Takes back the state of saveState; fileList comes from App, null when it was lost.
  @SuppressWarnings("unchecked")
  public void setState(Bundle state)
  {
    // Without a saved folder the current one stays.
    curDir=state.getString("curDir", curDir);
    arcMode=state.getBoolean("arcMode");
    lastFileReadTime=state.getLong("lastFileReadTime");
    ArrayList<String> savedHistory=state.getStringArrayList("history");
    if (savedHistory!=null)
      history=savedHistory;
    fileList=App.ctx().fileList;
    // Folder watching restarts only outside archives and only when the row list survived.
    if (!arcMode && fileList!=null)
      startFileWatching();
  }
}
