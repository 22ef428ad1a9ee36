/*
 * Drives MainActivity under Robolectric through file jobs in plain folders and inside ZIP
 * archives: delete, rename, copy, cut and paste, and repair. Helpers select a list item, fire menu
 * items straight into onOptionsItemSelected, answer the confirm dialog and run the
 * BackgroundCommand a step started. Archives are written with java.util.zip and read back to check
 * what a job changed. Inside an archive, relist runs the extra BackgroundCommand that rereads it
 * before the list is checked.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

// Delete, repair, copy or move and rename, from MainActivity's start.
@RunWith(RobolectricTestRunner.class)
public class FileOpsJobsTest
{
  /**
   * Collects the names the list shows, skipping dummy items; a list not yet loaded gives an empty
   * result rather than null.
   */
  private static List<String> names(MainActivity m)
  {
    List<String> res=new ArrayList<>();
    if (m.listViewer.fileList!=null)
      for (ListItem li : m.listViewer.fileList)
        if (!li.isDummy())
          res.add(li.name);
    return res;
  }

  private static void select(MainActivity m,String name)
  {
    // Listing runs after start, so this waits until the name appears, then selects that item alone
    // and clears every other selection.
    assertTrue(AppDriver.waitFor(() -> names(m).contains(name)));
    for (ListItem li : m.listViewer.fileList)
      li.selected=li.name.equals(name);
  }

  private static void menu(MainActivity m,int id)
  {
    // A RoboMenuItem carrying only the id goes straight to onOptionsItemSelected without a real
    // menu, and idle runs what the item posted.
    m.onOptionsItemSelected(new RoboMenuItem(id));
    AppDriver.idle();
  }

  // The prompt names what goes; Yes is pressed.
  private static void answerYes(String name)
  {
    AlertDialog dlg=ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dlg).getMessage().toString().contains(name));
    // The positive button is pressed only after the message has been checked to name the item.
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.idle();
  }

  private static File zip(String relName,String... entries) throws Exception
  {
    File f=new File(AppDriver.root(),relName);
    f.getParentFile().mkdirs();
    try (ZipOutputStream out=new ZipOutputStream(new FileOutputStream(f)))
    {
      for (String e : entries)
      {
        out.putNextEntry(new ZipEntry(e));
        // Each entry holds the text data of followed by its own name, so repair can be checked
        // entry by entry.
        out.write(("data of "+e).getBytes());
      }
    }
    return f;
  }

  private static List<String> zipNames(File f) throws Exception
  {
    List<String> res=new ArrayList<>();
    try (ZipFile z=new ZipFile(f))
    {
      // Names come in the archive's own order, which deleteEntryInsideZip relies on when comparing
      // with a one-element list.
      for (ZipEntry e : Collections.list(z.entries()))
        res.add(e.getName());
    }
    return res;
  }

  // Opens an archive as a tap on it does and lists it.
  private static void openZip(MainActivity m,File arc)
  {
    // Moves the list to the archive's folder first, so the tap can find the archive by name.
    m.listViewer.changeDir(arc.getParent());
    AppDriver.tap(m,arc.getName());
    AppDriver.runStarted(m,BackgroundCommand.class);
    assertTrue(m.listViewer.arcMode);
  }

  // After a change inside an archive the list reads the archive again.
  private static void relist(MainActivity m)
  {
    // A command is run only if one was started, so relist does nothing when no reread is pending.
    if (shadowOf(m).peekNextStartedActivityForResult()!=null)
      AppDriver.runStarted(m,BackgroundCommand.class);
  }

  @Test
  public void deleteFolderWithFiles() throws Exception
  {
    AppDriver.file("delme/a.txt","a");
    AppDriver.file("delme/sub/b.txt","b");
    MainActivity m=AppDriver.startMain();
    select(m,"delme");
    menu(m,R.id.delete);
    answerYes("delme");
    BackgroundCommand cmd=AppDriver.runStarted(m,BackgroundCommand.class);
    // The op type extra is read from the command's intent; getIntExtra gives 0 when it is absent.
    assertEquals(4,cmd.getIntent().getIntExtra("cmdoptype",0));
    assertFalse(new File(AppDriver.root(),"delme").exists());
    // The list drops the folder only after the job, so this is awaited.
    assertTrue(AppDriver.waitFor(() -> !names(m).contains("delme")));
  }

  @Test
  public void deleteEntryInsideZip() throws Exception
  {
    File arc=zip("d.zip","keep.txt","gone.txt");
    MainActivity m=AppDriver.startMain();
    openZip(m,arc);
    select(m,"gone.txt");
    menu(m,R.id.delete);
    answerYes("gone.txt");
    // This command deletes the entry; relist then runs any reread before both the archive and the
    // list are compared with keep.txt alone.
    AppDriver.runStarted(m,BackgroundCommand.class);
    relist(m);
    assertEquals(Collections.singletonList("keep.txt"),zipNames(arc));
    assertTrue(AppDriver.waitFor(() -> names(m).equals(Collections.singletonList("keep.txt"))));
  }

  @Test
  public void deleteWithoutSelectionOnlyToasts() throws Exception
  {
    AppDriver.file("x.txt","x");
    MainActivity m=AppDriver.startMain();
    assertTrue(AppDriver.waitFor(() -> names(m).contains("x.txt")));
    menu(m,R.id.delete);
    assertEquals(StrF.st(R.string.no_file_selected),ShadowToast.getTextOfLatestToast());
    // With nothing selected, delete only shows the toast and starts no activity for a result.
    assertEquals(null,shadowOf(m).peekNextStartedActivityForResult());
  }

  @Test
  public void deleteItemRemovesTreeWithoutApi() throws Exception
  {
    File f=AppDriver.file("tmp/x/y/z.txt","z");
    // deleteItem is given null for both further arguments and still removes the whole nested tree,
    // top folder included.
    CmdDelete.deleteItem(new File(AppDriver.root(),"tmp"),null,null);
    assertFalse(f.exists());
    assertFalse(new File(AppDriver.root(),"tmp").exists());
  }

  @Test
  public void renameFile() throws Exception
  {
    AppDriver.file("old.txt","o");
    MainActivity m=AppDriver.startMain();
    AppDriver.longPress(m,"old.txt",R.string.list_rename);
    Rename r=AppDriver.launchNext(m,Rename.class);
    ((EditText)r.findViewById(R.id.rename_edit)).setText("new.txt");
    r.findViewById(R.id.rename_ok).performClick();
    AppDriver.returnResult(m,r);
    // Rename's result gives back the bare new name, not a path.
    assertEquals("new.txt",shadowOf(r).getResultIntent().getStringExtra("fname"));
    assertTrue(new File(AppDriver.root(),"new.txt").exists());
    assertTrue(AppDriver.waitFor(() -> names(m).contains("new.txt") && !names(m).contains("old.txt")));
  }

  @Test
  public void renameRefusesTakenName() throws Exception
  {
    File a=AppDriver.file("r1.txt","1");
    AppDriver.file("r2.txt","2");
    // Rename is started by hand with the file's absolute path, outside MainActivity.
    Intent intent=new Intent().putExtra("arcname","").putExtra("fname",a.getAbsolutePath());
    Activity r=Robolectric.buildActivity(Rename.class,intent).setup().get();
    ((EditText)r.findViewById(R.id.rename_edit)).setText("r2.txt");
    r.findViewById(R.id.rename_ok).performClick();
    // A taken name keeps Rename open, shows the exists toast with that name and leaves r1.txt in
    // place.
    assertFalse(r.isFinishing());
    assertEquals(String.format(StrF.st(R.string.fo_rename_exists),"r2.txt"),ShadowToast.getTextOfLatestToast());
    assertTrue(a.exists());
  }

  @Test
  public void renameZipEntry() throws Exception
  {
    File arc=zip("n.zip","dir/in.txt","top.txt");
    MainActivity m=AppDriver.startMain();
    openZip(m,arc);
    // Tapping dir moves into the folder inside the archive, so in.txt is listed by its short name.
    AppDriver.tap(m,"dir");
    AppDriver.longPress(m,"in.txt",R.string.list_rename);
    Rename r=AppDriver.launchNext(m,Rename.class);
    ((EditText)r.findViewById(R.id.rename_edit)).setText("out.txt");
    r.findViewById(R.id.rename_ok).performClick();
    // Inside an archive Rename itself starts a BackgroundCommand, which runs before Rename's
    // result goes to main.
    BackgroundCommand cmd=AppDriver.runStarted(r,BackgroundCommand.class);
    assertEquals(9,cmd.getIntent().getIntExtra("cmdoptype",0));
    AppDriver.returnResult(m,r);
    relist(m);
    // The entry keeps its dir/ folder, and only the last part of its name changes.
    assertTrue(zipNames(arc).contains("dir/out.txt"));
    assertFalse(zipNames(arc).contains("dir/in.txt"));
    assertTrue(AppDriver.waitFor(() -> names(m).contains("out.txt")));
  }

  @Test
  public void copyPasteThenMove() throws Exception
  {
    AppDriver.file("cp/f.txt","f");
    File dir2=new File(AppDriver.root(),"cp/dir2");
    dir2.mkdirs();
    MainActivity m=AppDriver.startIn("cp");
    AppDriver.longPress(m,"f.txt",R.string.list_copy);
    // Copy shows the clipboard toolbar, and the second paste works without a new copy.
    assertTrue(Clipboard.getInstance().showToolbar);
    AppDriver.tap(m,"dir2");
    menu(m,R.id.paste);
    AppDriver.runStarted(m,BackgroundCommand.class);
    assertTrue(new File(dir2,"f.txt").exists());
    // Pasted onto its own folder the copy gets the next free numbered name.
    AppDriver.tap(m,"..");
    menu(m,R.id.paste);
    AppDriver.runStarted(m,BackgroundCommand.class);
    // f.txt already exists in cp, so the copy becomes f1.txt.
    assertTrue(AppDriver.waitFor(() -> names(m).contains("f1.txt")));
    AppDriver.longPress(m,"f1.txt",R.string.list_cut);
    AppDriver.tap(m,"dir2");
    menu(m,R.id.paste);
    AppDriver.runStarted(m,BackgroundCommand.class);
    assertTrue(new File(dir2,"f1.txt").exists());
    // A cut paste moves f1.txt into dir2 and leaves f.txt in cp; the list, now showing dir2, lists
    // f1.txt.
    assertFalse(new File(dir2.getParent(),"f1.txt").exists());
    assertTrue(new File(dir2.getParent(),"f.txt").exists());
    assertTrue(names(m).contains("f1.txt"));
    // After a move the toolbar is gone, unlike after a copy.
    assertFalse(Clipboard.getInstance().showToolbar);
  }

  // A ZIP with its central directory cut off is copied whole; a file of no archive format is named.
  @Test
  public void repairCopiesEntriesOfDamagedZip() throws Exception
  {
    File arc=zip("rep/r.zip","a.txt","d/b.txt","c.txt");
    byte[] data=Files.readAllBytes(arc.toPath());
    // Dropping the last 40 bytes removes more than the 22-byte end-of-central-directory record of
    // an archive without a comment, so no readable directory end remains.
    Files.write(arc.toPath(),Arrays.copyOf(data,data.length-40));
    AppDriver.file("rep/note.txt","text");
    MainActivity m=AppDriver.startIn("rep");
    select(m,"r.zip");
    // note.txt joins the selection without clearing r.zip, so both go to repair.
    m.listViewer.fileList.stream().filter(li -> li.name.equals("note.txt")).forEach(li -> li.selected=true);
    menu(m,R.id.repair);
    CmdRepair prompt=AppDriver.launchNext(m,CmdRepair.class);
    assertTrue(((TextView)prompt.findViewById(R.id.repair_names)).getText().toString().contains("r.zip"));
    prompt.findViewById(R.id.repair_ok).performClick();
    AppDriver.returnResult(m,prompt);
    BackgroundCommand bc=AppDriver.runStarted(m,BackgroundCommand.class);
    // The op type is read from the command's field rather than from its intent.
    assertEquals(6,bc.opType);
    // Messages are read from the command's list view, one adapter item per line, and must include
    // the msg_rarziponly string for note.txt.
    ListView msgs=(ListView)bc.findViewById(R.id.messages);
    StringBuilder text=new StringBuilder();
    for (int i=0;i<msgs.getAdapter().getCount();i++)
      text.append(msgs.getAdapter().getItem(i)).append('\n');
    assertTrue(text.toString(),text.toString().contains(StrF.st(R.string.msg_rarziponly)));

    // The repaired copy goes beside the original, with repaired. put before its name, and it shows
    // in the list.
    File fixed=new File(arc.getParent(),"repaired.r.zip");
    assertTrue(names(m).contains(fixed.getName()));
    try (ZipFile z=new ZipFile(fixed))
    {
      for (String e : new String[]{"a.txt","d/b.txt","c.txt"})
        assertEquals("data of "+e,new String(z.getInputStream(z.getEntry(e)).readAllBytes()));
    }
    openZip(m,fixed);
    // Once opened, the copy lists a.txt, c.txt and the d folder at its top level.
    assertTrue(names(m).containsAll(Arrays.asList("a.txt","d","c.txt")));
  }
}
