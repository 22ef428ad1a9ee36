/*
 * Walks the main file list as a user would: folders and "..", Back and long Back, selection by
 * mask and by row icon, new folders, favorites and history from the navigation drawer, and the
 * About page. Each test starts MainActivity through AppDriver with files made under the storage
 * root. It then checks FileListViewer's fields, the status line, toasts or saved preferences.
 * Pages started for a result are built and answered through AppDriver, and those started without
 * one are built from getNextStartedActivity.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Browse, new folder and select by mask, from the app's start.
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest
{
  /**
   * Absolute path of the storage root, which is also the folder main starts in, as the first test
   * checks.
   */
  private static String root()
  {
    return AppDriver.root().getAbsolutePath();
  }

  /**
   * Index of the first row with that name; unlike AppDriver's lookup, it does not idle the looper
   * first.
   */
  private static int pos(FileListViewer l, String name)
  {
    for (int I=0;I<l.fileList.size();I++)
      if (l.fileList.get(I).name.equals(name))
        return I;
    throw new AssertionError(name+" is not listed");
  }

  /**
   * Builds a fresh row view through the list's adapter, so its icon's click handler can be tried
   * without a layout pass.
   */
  private static View row(FileListViewer l, int p)
  {
    return l.listView.getAdapter().getView(p, null, l.listView);
  }

  private static String statusText(MainActivity a)
  {
    return ((TextView)a.findViewById(R.id.status_text)).getText().toString();
  }

  // Clicks child of a drawer group, as a tap in the open drawer does.
  private static void drawerClick(MainActivity a, int group, int child)
  {
    // The home item opens the drawer, as the toolbar's home button does.
    a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
    assertTrue(a.navDrawer.isOpen());
    ExpandableListView ev=a.navDrawer.expListView;
    ev.expandGroup(group);
    // The child's flat position counts the group rows above it, which performItemClick needs.
    int flat=ev.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    ev.performItemClick(ev.getExpandableListAdapter().getChildView(group, child, false, null, ev), flat, child);
    AppDriver.idle();
    assertFalse(a.navDrawer.isOpen());
  }

  /**
   * Taps into and out of folders, then Back walks the visited folders in reverse before it closes
   * the app.
   */
  @Test
  public void openFoldersAndWalkBack() throws Exception
  {
    AppDriver.file("docs/sub/a.txt", "a");
    AppDriver.file("docs/b.txt", "b");
    MainActivity a=AppDriver.startMain();
    FileListViewer l=a.listViewer;
    assertEquals(root(), l.curDir);
    assertEquals(root(), statusText(a));

    AppDriver.tap(a, "docs");
    AppDriver.tap(a, "sub");
    assertEquals(root()+"/docs/sub", l.curDir);
    // Inside a subfolder, ".." comes first.
    assertEquals("..", l.fileList.get(0).name);
    assertEquals("a.txt", l.fileList.get(1).name);
    AppDriver.tap(a, "..");
    assertEquals(root()+"/docs", l.curDir);
    // Folders come before files.
    assertTrue(pos(l, "sub")<pos(l, "b.txt"));

    // Back returns to the folder visited before, not to the parent: after root, docs, sub and docs
    // again, the steps go to sub, docs and then root.
    a.onBackPressed();
    assertEquals(root()+"/docs/sub", l.curDir);
    a.onBackPressed();
    assertEquals(root()+"/docs", l.curDir);
    a.onBackPressed();
    assertEquals(root(), l.curDir);
    // Back goes to "docs" again with the cursor on it.
    assertEquals(pos(l, "docs"), l.listView.getSelectedItemPosition());
    // One more Back at the root closes the app.
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  /**
   * A long Back closes the app even inside a subfolder.
   */
  @Test
  public void longBackCloses() throws Exception
  {
    AppDriver.file("docs/b.txt", "b");
    MainActivity a=AppDriver.startMain();
    AppDriver.tap(a, "docs");
    KeyEvent back=new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertTrue(a.onKeyLongPress(KeyEvent.KEYCODE_BACK, back));
    assertTrue(a.isFinishing());
  }

  @Test
  public void selectByMask() throws Exception
  {
    AppDriver.file("m/a.txt", "a");
    AppDriver.file("m/b.TXT", "b");
    AppDriver.file("m/c.log", "c");
    MainActivity a=AppDriver.startMain();
    FileListViewer l=a.listViewer;
    AppDriver.tap(a, "m");

    // The mask page is reached from any row's long-press menu; the pressed row itself is not
    // selected by that.
    AppDriver.longPress(a, "c.log", R.string.list_select_mask);
    SelectionMenu sm=AppDriver.launchNext(a, SelectionMenu.class);
    ((EditText)sm.findViewById(R.id.sel_mask)).setText("*.txt");
    sm.findViewById(R.id.sel_select).performClick();
    AppDriver.returnResult(a, sm);
    assertEquals(2, l.getSelectedCount());
    assertFalse(l.fileList.get(pos(l, "c.log")).selected);
    // With a selection, the status line shows the count instead of the folder path.
    assertEquals(String.format(StrF.st(R.string.list_selected), 2), statusText(a));

    // ?.t* unselects both again, since ? stands for one character and t matches T.
    AppDriver.longPress(a, "a.txt", R.string.list_select_mask);
    sm=AppDriver.launchNext(a, SelectionMenu.class);
    ((EditText)sm.findViewById(R.id.sel_mask)).setText("?.t*");
    sm.findViewById(R.id.sel_unselect).performClick();
    AppDriver.returnResult(a, sm);
    assertEquals(0, l.getSelectedCount());
    // With nothing selected, the status goes back to the path.
    assertEquals(root()+"/m", statusText(a));

    // A tap on a row's icon selects it; ".." can't be selected.
    row(l, pos(l, "c.log")).findViewById(R.id.row_icon).performClick();
    row(l, 0).findViewById(R.id.row_icon).performClick();
    assertEquals(1, l.getSelectedCount());
    assertTrue(l.fileList.get(pos(l, "c.log")).selected);
  }

  @Test
  public void newFolder() throws Exception
  {
    AppDriver.file("n/x.txt", "x");
    MainActivity a=AppDriver.startMain();
    FileListViewer l=a.listViewer;
    AppDriver.tap(a, "n");

    AppDriver.longPress(a, "x.txt", R.string.list_new_folder);
    NewFolder nf=AppDriver.launchNext(a, NewFolder.class);
    ((EditText)nf.findViewById(R.id.newfolder_name)).setText("fresh");
    nf.findViewById(R.id.newfolder_ok).performClick();
    AppDriver.returnResult(a, nf);
    assertTrue(new File(root()+"/n/fresh").isDirectory());
    assertEquals(pos(l, "fresh"), l.listView.getSelectedItemPosition());

    // A second one of the same name is refused with a message.
    AppDriver.longPress(a, "fresh", R.string.list_new_folder);
    nf=AppDriver.launchNext(a, NewFolder.class);
    ((EditText)nf.findViewById(R.id.newfolder_name)).setText("fresh");
    nf.findViewById(R.id.newfolder_ok).performClick();
    AppDriver.returnResult(a, nf);
    assertEquals(String.format(StrF.st(R.string.list_folder_exists), root()+"/n/fresh"), ShadowToast.getTextOfLatestToast());
  }

  /**
   * Favorites start with only the storage root; the test adds the current folder, goes to it from
   * the drawer and deletes it.
   */
  @Test
  public void favoritesAddGoAndRemove() throws Exception
  {
    AppDriver.file("fav/f.txt", "f");
    MainActivity a=AppDriver.startMain();
    FileListViewer l=a.listViewer;
    assertEquals(Arrays.asList(StrF.st(R.string.list_storage_root)), FavoritesAdd.getFavNames());
    AppDriver.tap(a, "fav");

    drawerClick(a, NavDrawer.GROUP_COMMANDS, NavDrawer.COMMAND_FAV_ADD);
    // FavoritesAdd is started without a result, so it is built from the plain started intent.
    Intent add=shadowOf(a).getNextStartedActivity();
    Activity fa=Robolectric.buildActivity(FavoritesAdd.class, add).setup().get();
    // The name is filled in from the current folder.
    assertEquals("fav", ((EditText)fa.findViewById(R.id.fav_name)).getText().toString());
    fa.findViewById(R.id.fav_ok).performClick();
    assertEquals(2, FavoritesAdd.getFavNames().size());

    // Going back to the root first means going to the favorite shows a real change.
    a.onBackPressed();
    assertEquals(root(), l.curDir);
    // Child 1 is the newly added favorite, after the storage root.
    drawerClick(a, NavDrawer.GROUP_FAVORITES, 1);
    assertEquals(root()+"/fav", l.curDir);

    drawerClick(a, NavDrawer.GROUP_COMMANDS, NavDrawer.COMMAND_FAV_ORGANIZE);
    Activity fo=Robolectric.buildActivity(FavoritesOrganize.class, shadowOf(a).getNextStartedActivity()).setup().get();
    ListView list=(ListView)fo.findViewById(R.id.fav_list);
    // Row 1 is the added favorite; deleting it leaves the root entry and a one-row list.
    list.setItemChecked(1, true);
    fo.findViewById(R.id.fav_delete).performClick();
    assertEquals(1, FavoritesAdd.getFavNames().size());
    assertEquals(1, list.getCount());
  }

  /**
   * Opening an archive records it first in the history; ".." leaves the archive, and the history
   * entry reopens it.
   */
  @Test
  public void openedArchiveGoesToHistory() throws Exception
  {
    File zip=new File(AppDriver.root(), "h/t.zip");
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out=new ZipOutputStream(new FileOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("in/z.txt"));
      out.write('z');
    }
    MainActivity a=AppDriver.startMain();
    FileListViewer l=a.listViewer;
    AppDriver.tap(a, "h");
    AppDriver.tap(a, "t.zip");
    AppDriver.runStarted(a, BackgroundCommand.class);
    assertTrue(l.arcMode);
    // Inside the archive, the status shows the archive path with a trailing slash.
    assertEquals(zip.getAbsolutePath()+"/", statusText(a));
    assertEquals(zip.getAbsolutePath(), SystemF.prefStringsRead(SystemF.getSharedPref(), "ArcHistory").get(0));

    // ".." at the archive's top leaves archive mode and returns to the archive's folder.
    AppDriver.tap(a, "..");
    assertFalse(l.arcMode);
    assertEquals(root()+"/h", l.curDir);
    AppDriver.tap(a, "..");
    // History child 0 is the archive just opened, and picking it opens the archive again through a
    // BackgroundCommand.
    drawerClick(a, NavDrawer.GROUP_HISTORY, 0);
    AppDriver.runStarted(a, BackgroundCommand.class);
    assertTrue(l.arcMode);
    assertEquals(zip.getAbsolutePath(), l.getArcName());
  }

  /**
   * About in the toolbar opens AboutRAR, which has version text and closes on OK.
   */
  @Test
  public void aboutFromDrawerToolbarBesideOptions() throws Exception
  {
    MainActivity a=AppDriver.startMain();
    Menu menu=((android.widget.Toolbar)a.findViewById(R.id.toolbar)).getMenu();
    // The toolbar shows the drawer's items and the options menu together.
    assertTrue(menu.findItem(R.id.menu_about).isVisible());
    assertTrue(menu.findItem(R.id.add).isVisible());
    // Paste is hidden at start.
    assertFalse(menu.findItem(R.id.paste).isVisible());

    shadowOf(a).clickMenuItem(R.id.menu_about);
    Intent about=shadowOf(a).getNextStartedActivity();
    assertEquals(AboutRAR.class.getName(), about.getComponent().getClassName());
    Activity ab=Robolectric.buildActivity(AboutRAR.class, about).setup().get();
    assertNotNull(((TextView)ab.findViewById(R.id.aboutrarversion)).getText());
    ab.findViewById(R.id.aboutok).performClick();
    assertTrue(ab.isFinishing());
  }
}
