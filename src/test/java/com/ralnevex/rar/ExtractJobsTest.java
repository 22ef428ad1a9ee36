/*
 * Drives MainActivity under Robolectric through extraction jobs, then checks the files on disk and
 * the list's state. Archives are built with zip4j under AppDriver's storage root. A menu item,
 * long press or start intent makes MainActivity start CmdExtract or BackgroundCommand. AppDriver
 * then hands each finished activity's result back to the one that started it, innermost first when
 * a job asks a question. The main field is set by each test, directly or through openArchive,
 * before extractTo or the checks read it.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

// Extract, test, open and send, each from MainActivity's start.
@RunWith(RobolectricTestRunner.class)
public class ExtractJobsTest
{
  /**
   * Null until a test starts the activity; extractTo and openArchive both work on it, so a test
   * must set it first.
   */
  private MainActivity main;

  // A ZIP under the storage root from name/text pairs; a password encrypts it.
  private static File zip(String name,String password,String... entries) throws Exception
  {
    // Entries come as name and text pairs: zip("t1/a.zip",null,"dir/x.txt","hello") makes one
    // entry dir/x.txt holding the five bytes of hello, so an odd count leaves its last name
    // without text.
    File f=new File(AppDriver.root(),name);
    f.getParentFile().mkdirs();
    ZipParameters p=new ZipParameters();
    // Encryption is on only when a password is given; the ZIP_STANDARD method set next then
    // applies to every entry.
    p.setEncryptFiles(password!=null);
    p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
    // A null password gives ZipFile a null char array, matching the unencrypted parameters.
    try (ZipFile z=new ZipFile(f,password==null ? null:password.toCharArray()))
    {
      for (int i=0;i<entries.length;i+=2)
      {
        // The one ZipParameters object is reused, with only its entry name changing per pair.
        p.setFileNameInZip(entries[i]);
        z.addStream(new ByteArrayInputStream(entries[i+1].getBytes()),p);
      }
    }
    return f;
  }

  private static String read(String relName) throws Exception
  {
    // Text becomes bytes through getBytes in zip and turns back here, both with the platform
    // default charset, so the round trip compares equal.
    return new String(Files.readAllBytes(new File(AppDriver.path(relName)).toPath()));
  }

  // Extracts the folder's archives through the options screen into dest; returns bc's answer.
  private Intent extractTo(String dest,boolean subfolders)
  {
    // The extract menu item makes main start CmdExtract for a result, and launchNext takes that
    // started activity.
    shadowOf(main).clickMenuItem(R.id.extract);
    CmdExtract opt=AppDriver.launchNext(main,CmdExtract.class);
    ((EditText)opt.findViewById(R.id.extr_dest)).setText(dest);
    ((CheckBox)opt.findViewById(R.id.extr_subfolders)).setChecked(subfolders);
    // OK sets CmdExtract's result and returnResult feeds it to main, which only then starts
    // BackgroundCommand, so runStarted must come after returnResult.
    opt.findViewById(R.id.extr_ok).performClick();
    AppDriver.returnResult(main,opt);
    BackgroundCommand bc=AppDriver.runStarted(main,BackgroundCommand.class);
    // The returned intent is bc's own result, which interstitialHandsTheHeldResultBack inspects
    // for the ad flag.
    return shadowOf(bc).getResultIntent();
  }

  @Test
  public void extractsFolderToNewDestinationAndRemembersIt() throws Exception
  {
    // The entry sits in a dir folder, and even with subfolders off it lands under out/dir, so
    // entry paths are kept.
    zip("t1/a.zip",null,"dir/x.txt","hello");
    main=AppDriver.startIn("t1");
    // With the purchase present no ad stands between job and result, unlike
    // interstitialHandsTheHeldResultBack, where the result comes back through the ad path.
    Advert.getInstance().purchase=Advert.PURCHASE_NOADS.PRESENT;
    extractTo(AppDriver.path("t1/out"),false);
    assertEquals("hello",read("t1/out/dir/x.txt"));
    // After the job the list moves to the destination folder, and that folder becomes the first
    // entry of ExtrPathHistory.
    assertEquals(AppDriver.path("t1/out"),main.listViewer.curDir);
    assertEquals(AppDriver.path("t1/out"),SystemF.prefStringsRead(SystemF.getSharedPref(),"ExtrPathHistory").get(0));
  }

  @Test
  public void interstitialHandsTheHeldResultBack() throws Exception
  {
    zip("t8/a.zip",null,"x.txt","hi");
    main=AppDriver.startIn("t8");
    // An hour on, an ad is due and loads.
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    // Unlike the first test no purchase is set, so the ad loaded here comes into play when the job
    // ends.
    Advert.getInstance().purchase=Advert.PURCHASE_NOADS.MISSING;
    Advert.getInstance().load();
    Intent res=extractTo(AppDriver.path("t8/out"),false);
    // The result carries adsprocessed set; the list only moves to out afterwards, so that move is
    // awaited rather than checked at once.
    assertTrue(res.getBooleanExtra("adsprocessed",false));
    assertTrue(AppDriver.waitFor(() -> AppDriver.path("t8/out").equals(main.listViewer.curDir)));
  }

  @Test
  public void severalArchivesGoToOwnFoldersWithoutHistory() throws Exception
  {
    // History is turned off before start, so ExtrPathHistory stays empty at the end even though a
    // destination was used.
    SystemF.getSharedPref().edit().putBoolean("prefs_extr_folder_history",false).commit();
    zip("t9/a.zip",null,"x.txt","A");
    zip("t9/b.zip",null,"x.txt","B");
    main=AppDriver.startIn("t9");
    shadowOf(main).clickMenuItem(R.id.extract);
    CmdExtract opt=AppDriver.launchNext(main,CmdExtract.class);
    // Several archives default to the current folder.
    assertEquals(AppDriver.path("t9"),((EditText)opt.findViewById(R.id.extr_dest)).getText().toString());
    ((CheckBox)opt.findViewById(R.id.extr_subfolders)).setChecked(true);
    opt.findViewById(R.id.extr_ok).performClick();
    AppDriver.returnResult(main,opt);
    AppDriver.runStarted(main,BackgroundCommand.class);
    assertEquals("A",read("t9/a/x.txt"));
    assertEquals("B",read("t9/b/x.txt"));
    assertTrue(SystemF.prefStringsRead(SystemF.getSharedPref(),"ExtrPathHistory").isEmpty());
  }

  @Test
  public void extractHereOverExistingFileRenames() throws Exception
  {
    zip("t2/a.zip",null,"x.txt","new");
    AppDriver.file("t2/x.txt","old");
    main=AppDriver.startIn("t2");
    shadowOf(main).clickMenuItem(R.id.extract_here);
    // Extract here skips the options screen: main starts BackgroundCommand directly, and the
    // existing x.txt makes that command start AskReplace.
    BackgroundCommand bc=AppDriver.launchNext(main,BackgroundCommand.class);
    AskReplace ask=AppDriver.launchNext(bc,AskReplace.class);
    ((EditText)ask.findViewById(R.id.askreplace_file1_rename_edit)).setText(AppDriver.path("t2/y.txt"));
    ask.findViewById(R.id.askreplace_rename).performClick();
    // Results go back innermost first, AskReplace's to the command and then the command's to main;
    // the old file stays and the new content goes to y.txt.
    AppDriver.returnResult(bc,ask);
    AppDriver.returnResult(main,bc);
    assertEquals("old",read("t2/x.txt"));
    assertEquals("new",read("t2/y.txt"));
  }

  @Test
  public void missingVolumeIsAskedFor() throws Exception
  {
    // 100000 random bytes do not compress, so with a split size of 65536 the archive needs a .z01
    // volume besides the .zip; seed 1 keeps the data the same on each run.
    byte[] data=new byte[100000];
    new java.util.Random(1).nextBytes(data);
    File big=AppDriver.file("t8/src/big.bin","");
    Files.write(big.toPath(),data);
    new ZipFile(AppDriver.path("t8/a.zip")).createSplitZipFile(Arrays.asList(big),new ZipParameters(),true,65536);
    // Moving a.z01 up to the storage root leaves the set without that volume, so the job stops and
    // asks for it.
    File part=new File(AppDriver.path("t8/a.z01")),away=new File(AppDriver.path("a.z01"));
    assertTrue(part.renameTo(away));
    main=AppDriver.startIn("t8");
    shadowOf(main).clickMenuItem(R.id.extract_here);
    BackgroundCommand bc=AppDriver.launchNext(main,BackgroundCommand.class);
    AskNextVolume ask=AppDriver.launchNext(bc,AskNextVolume.class);
    // The question proposes the path where the volume was expected.
    assertEquals(part.getPath(),((EditText)ask.findViewById(R.id.askvolume_filenameedit)).getText().toString());
    assertTrue(away.renameTo(part)); // The user puts the volume back.
    ask.findViewById(R.id.askvolume_ok).performClick();
    AppDriver.returnResult(bc,ask);
    AppDriver.returnResult(main,bc);
    // All 100000 bytes come back only if both volumes were read.
    assertTrue(Arrays.equals(data,Files.readAllBytes(new File(AppDriver.path("t8/big.bin")).toPath())));
  }

  @Test
  public void wrongPasswordIsReported() throws Exception
  {
    zip("t3/a.zip","right","x.txt","secret");
    main=AppDriver.startIn("t3");
    shadowOf(main).clickMenuItem(R.id.extract_here);
    BackgroundCommand bc=AppDriver.launchNext(main,BackgroundCommand.class);
    // The password question is found by its component class and answered here with a result
    // intent, without launching GetPassword.
    IntentForResult q=AppDriver.next(bc,i -> i.getComponent()!=null &&
      i.getComponent().getClassName().equals(GetPassword.class.getName()));
    shadowOf(bc).receiveResult(q.intent,Activity.RESULT_OK,
      new Intent().putExtra("respsw","wrong".toCharArray()).putExtra("resstr","Y"));
    // The job runs in the retained fragment, so its error count and messages are read only after
    // isDone.
    assertTrue(AppDriver.waitFor(() -> bc.retainedFragment.isDone()));
    assertTrue(bc.retainedFragment.errCount>0);
    assertTrue(bc.retainedFragment.msgList.toString().contains("password"));
    assertTrue(!new File(AppDriver.path("t3/x.txt")).exists());
  }

  @Test
  public void testsArchiveFromLongPressMenu() throws Exception
  {
    zip("t4/a.zip",null,"x.txt","hi");
    main=AppDriver.startIn("t4");
    AppDriver.longPress(main,"a.zip",R.string.list_test);
    BackgroundCommand bc=AppDriver.launchNext(main,BackgroundCommand.class);
    // The result dialog appears under tag dlg1 only once testing ends, hence the wait.
    assertTrue(AppDriver.waitFor(() -> bc.getFragmentManager().findFragmentByTag("dlg1")!=null));
    DlgFragment done=(DlgFragment)bc.getFragmentManager().findFragmentByTag("dlg1");
    assertTrue(done.getArguments().getString("text").startsWith(StrF.st(R.string.bth_testok)));
  }

  @Test
  public void sentArchiveOpensExtractionOptions() throws Exception
  {
    File arc=zip("t7/a.zip",null,"x.txt","hi");
    // ACTION_SEND with the file as EXTRA_STREAM makes main open the extraction options at once.
    main=AppDriver.startMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,Uri.fromFile(arc)));
    CmdExtract opt=AppDriver.launchNext(main,CmdExtract.class);
    // The proposed destination is a folder beside the archive, named after it without .zip:
    // t7/a.zip gives t7/a.
    assertEquals(AppDriver.path("t7/a"),((EditText)opt.findViewById(R.id.extr_dest)).getText().toString());
    opt.findViewById(R.id.extr_ok).performClick();
    AppDriver.returnResult(main,opt);
    AppDriver.runStarted(main,BackgroundCommand.class);
    assertEquals("hi",read("t7/a/x.txt"));
    // A job started by a share ends by finishing main.
    assertTrue(AppDriver.waitFor(() -> main.isFinishing()));
  }

  // Opens the archive by a VIEW intent at start.
  private void openArchive(String relName) throws Exception
  {
    // A VIEW intent on the archive makes main start a BackgroundCommand that reads it; once that
    // has run, the list is in archive mode.
    main=AppDriver.startMain(new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(AppDriver.path(relName)))));
    AppDriver.runStarted(main,BackgroundCommand.class);
    assertTrue(main.listViewer.arcMode);
  }

  @Test
  public void openArchivedFileReachesView() throws Exception
  {
    zip("t5/a.zip",null,"x.txt","hi");
    openArchive("t5/a.zip");
    // Tapping an entry of an opened archive starts a BackgroundCommand; after it runs, main starts
    // a VIEW intent on an unpacked copy in a folder of its own.
    AppDriver.tap(main,"x.txt");
    AppDriver.runStarted(main,BackgroundCommand.class);
    Intent view=AppDriver.next(main,i -> Intent.ACTION_VIEW.equals(i.getAction())).intent;
    assertEquals("hi",new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));

    // Later the alarm's broadcast deletes the temporary folder.
    AlarmManager alarms=(AlarmManager)main.getSystemService(Context.ALARM_SERVICE);
    // The next scheduled alarm's PendingIntent is sent by hand, and idle lets its broadcast run
    // before the folder is checked.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    AppDriver.idle();
    assertFalse(new File(view.getData().getPath()).getParentFile().exists());
  }

  @Test
  public void sendsSelectionFromArchive() throws Exception
  {
    zip("t6/a.zip",null,"x.txt","hi","y.txt","yo");
    openArchive("t6/a.zip");
    for (ListItem li : main.listViewer.fileList)
      li.selected=li.name.equals("y.txt");
    shadowOf(main).clickMenuItem(R.id.open_external);
    AppDriver.runStarted(main,BackgroundCommand.class);
    // The send intent arrives wrapped in a chooser under EXTRA_INTENT and lists its files as
    // EXTRA_STREAM URIs.
    Intent send=AppDriver.next(main,i -> Intent.ACTION_CHOOSER.equals(i.getAction())).intent
      .getParcelableExtra(Intent.EXTRA_INTENT);
    ArrayList<Uri> uris=send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(1,uris.size());
    assertTrue(uris.get(0).getPath().endsWith("/y.txt"));
  }
}
