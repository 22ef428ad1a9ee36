/*
 * Opens ZIP, RAR and tar.gz archives by tapping them, checks the messages for a non-archive and a
 * bad checksum, and drives the benchmark and the progress notification, all through
 * BackgroundCommand and its retained fragment. Test archives are written on the spot: ZIP with
 * zip4j, tar.gz with Commons Compress, and a small RAR 4 file built byte by byte through rar,
 * block and le. Because the jobs run off the main thread, each test waits on the fragment's isDone
 * or on AppDriver's looper loop. The fields main and bc are set by each test before the helpers
 * that read them.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.CRC32;

// Open archives by tap, a non-archive, the benchmark and the notification, from MainActivity.
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest
{
  private MainActivity main;
  private BackgroundCommand bc;

  /**
   * Returns a File under the storage root after making its parent folders; the file itself is not
   * created.
   */
  private static File file(String rel)
  {
    File f=new File(AppDriver.root(),rel);
    f.getParentFile().mkdirs();
    return f;
  }

  /**
   * Packs the value little-endian: as a four-byte int when size is 4, otherwise as a two-byte
   * short that keeps the low bits. For example, le(2,13) gives 13 and then 0. Every caller passes
   * one value sized to the buffer.
   */
  private static byte[] le(int size,long... v)
  {
    ByteBuffer b=ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    for (long x : v)
      if (size==4)
        b.putInt((int)x);
      else
        b.putShort((short)x);
    return b.array();
  }

  // A RAR 4 block: the low 16 bits of the CRC32 of the header, then the header.
  private static void block(ByteArrayOutputStream o,byte[]... parts)
  {
    // The header parts are joined first because the CRC covers the whole header and is written
    // before it.
    ByteArrayOutputStream h=new ByteArrayOutputStream();
    for (byte[] p : parts)
      h.writeBytes(p);
    CRC32 crc=new CRC32();
    crc.update(h.toByteArray());
    // The short cast in le keeps only the low 16 bits of the 32-bit CRC.
    o.writeBytes(le(2,crc.getValue()));
    o.writeBytes(h.toByteArray());
  }

  // Marker, main header, one stored file (method 0x30, Windows host, '\\' in the path), end block.
  private static File rar(String rel,boolean badCrc) throws Exception
  {
    ByteArrayOutputStream o=new ByteArrayOutputStream();
    o.writeBytes(new byte[]{0x52,0x61,0x72,0x21,0x1a,0x07,0x00});
    block(o,new byte[]{0x73},le(2,0),le(2,13),new byte[6]);
    // The backslash makes music show up as a folder in the listing, and the checksum message shows
    // the path with a slash.
    String name="music\\song.txt";
    byte data[]="la la".getBytes();
    CRC32 crc=new CRC32();
    // The CRC of the data goes in the file header; with badCrc its lowest bit is flipped, so the
    // data no longer matches.
    crc.update(data);
    block(o,new byte[]{0x74},le(2,0x8000),le(2,32+name.length()),le(4,data.length),le(4,data.length),
      new byte[]{2},le(4,crc.getValue()^(badCrc ? 1:0)),le(4,0x50210000L),new byte[]{20,0x30},
      le(2,name.length()),le(4,0x20),name.getBytes());
    // The data follows its header unchanged, matching the stored method.
    o.writeBytes(data);
    o.writeBytes(new byte[]{(byte)0xc4,0x3d,0x7b,0x00,0x40,0x07,0x00});
    File f=file(rel);
    try (FileOutputStream out=new FileOutputStream(f))
    {
      out.write(o.toByteArray());
    }
    return f;
  }

  /**
   * Names of the folder rows in the current list, with dummy rows left out.
   */
  private ArrayList<String> folders()
  {
    ArrayList<String> names=new ArrayList<>();
    for (Object o : main.listViewer.fileList)
      if (((ListItem)o).dir && !((ListItem)o).isDummy())
        names.add(((ListItem)o).name);
    return names;
  }

  /**
   * Taps the archive, runs its open job, checks the folder inside, and leaves with Back; each call
   * must end in the plain folder list so that the next call can tap the next archive.
   */
  private void opens(String name,String folder)
  {
    AppDriver.tap(main,name);
    AppDriver.runStarted(main,BackgroundCommand.class);
    assertTrue(main.listViewer.arcMode);
    assertTrue(folders().contains(folder));
    main.onBackPressed();
    AppDriver.idle();
    assertFalse(main.listViewer.arcMode);
  }

  @Test
  public void tapOpensZipRarAndTarGz() throws Exception
  {
    // docs is added as a folder, so the ZIP holds docs/readme.txt.
    AppDriver.file("h5src/docs/readme.txt","hi");
    try (ZipFile z=new ZipFile(file("h5a/a.zip")))
    {
      z.addFolder(file("h5src/docs"));
    }
    rar("h5a/b.rar",false);
    // A gzipped tar with one 4-byte entry, src/Main.java, which gives a src folder.
    try (TarArchiveOutputStream t=new TarArchiveOutputStream(new GzipCompressorOutputStream(
        new FileOutputStream(file("h5a/c.tar.gz")))))
    {
      TarArchiveEntry e=new TarArchiveEntry("src/Main.java");
      e.setSize(4);
      t.putArchiveEntry(e);
      t.write("code".getBytes());
      t.closeArchiveEntry();
    }
    main=AppDriver.startIn("h5a");
    opens("a.zip","docs");
    opens("b.rar","music");
    opens("c.tar.gz","src");
  }

  @Test
  public void fileWithArchiveNameThatIsNotOneGivesItsMessage() throws Exception
  {
    File f=AppDriver.file("h5b/fake.zip","just text");
    main=AppDriver.startIn("h5b");
    AppDriver.tap(main,"fake.zip");
    bc=AppDriver.launchNext(main,BackgroundCommand.class);
    // The task ends but the activity stays open, so returnResult is not used here.
    assertTrue(AppDriver.waitFor(() -> bc.retainedFragment.isDone()));
    AppDriver.idle();
    assertEquals(String.format(StrF.st(R.string.arc_name_not_rar_archive),f.getPath()),
      bc.retainedFragment.msgList.get(0));
    assertFalse(bc.isFinishing()); // Stays open to show the message.
    assertFalse(main.listViewer.arcMode);
  }

  /**
   * The archive check is started by hand with command data holding the RAR's path, and it reports
   * the flipped data CRC.
   */
  @Test
  public void testFindsTheBadChecksumInRar() throws Exception
  {
    File f=rar("h5c/bad.rar",true);
    main=AppDriver.startIn("h5c");
    LibCmdData cmd=new LibCmdData();
    cmd.arcName="";
    cmd.fileNames=new String[]{f.getPath()};
    main.startActivityForResult(new Intent(main,BackgroundCommand.class).putExtra("cmdoptype",3).
      putExtra("cmddata",cmd),6);
    bc=AppDriver.launchNext(main,BackgroundCommand.class);
    assertTrue(AppDriver.waitFor(() -> bc.retainedFragment.isDone()));
    AppDriver.idle();
    // The stored backslash is shown as a slash.
    assertEquals(String.format(StrF.st(R.string.msg_checksum),"music/song.txt"),
      bc.retainedFragment.msgList.get(0));
  }

  private String text(int id)
  {
    return ((TextView)bc.findViewById(id)).getText().toString();
  }

  /**
   * The benchmark reports its speed and compressed size, restarts its task when the thread count
   * changes, and finishes on cancel.
   */
  @Test
  public void benchmarkReportsRestartsOnThreadsAndStopsOnCancel()
  {
    main=AppDriver.startMain();
    shadowOf(main).clickMenuItem(R.id.test);
    bc=AppDriver.launchNext(main,BackgroundCommand.class);
    assertTrue(AppDriver.waitFor(() -> !text(R.id.benchmarkSpeedCur).isEmpty()));
    assertTrue(AppDriver.waitFor(() -> !text(R.id.dataCompressedValue).isEmpty()));

    // The user picks another thread count.
    int want=bc.retainedFragment.cmdData.threads==1 ? 2:1;
    // The spinner's listener is given a one-row list, whose text holds the count after a tab, as
    // the parent of the pick at position 0.
    ListView choice=new ListView(bc);
    choice.setAdapter(new ArrayAdapter<>(bc,android.R.layout.simple_list_item_1,new String[]{"\t"+want}));
    // The current task is kept so the restarted one can be told apart from it.
    Object first=bc.retainedFragment.bckTask;
    ((TextView)bc.findViewById(R.id.benchmarkSpeedCur)).setText("");
    ((Spinner)bc.findViewById(R.id.threads)).getOnItemSelectedListener().onItemSelected(choice,null,0,0);
    // Right after the pick, the status shows the looking text before the new task reports.
    assertEquals(StrF.st(R.string.bck_looking),text(R.id.complete));
    // The cleared speed text must be filled again by a new, running task.
    assertTrue(AppDriver.waitFor(() -> bc.retainedFragment.bckTask!=first && bc.retainedFragment.isRunning()
      && !text(R.id.benchmarkSpeedCur).isEmpty()));
    assertEquals(want,bc.retainedFragment.cmdData.threads);

    // Progress posted before the activity closes (onDetach clears it) is dropped, not a crash.
    try
    {
      // The benchmark keeps posting progress during this pause, so work is left waiting on the
      // main looper, as the next line checks.
      Thread.sleep(1200);
    }
    catch (InterruptedException e)
    {
    }
    assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    // The host is set back after idling so that the cancel below reaches the activity.
    bc.retainedFragment.hostActivity=null;
    AppDriver.idle();
    bc.retainedFragment.hostActivity=bc;

    // Cancel stops the task, and the activity finishes after it.
    bc.findViewById(R.id.btncancel).performClick();
    assertTrue(AppDriver.waitFor(() -> bc.retainedFragment.isDone()));
    assertTrue(bc.isFinishing());
  }

  /**
   * While an extraction waits on the replace prompt, leaving the activity shows one notification
   * naming the archive, and coming back removes it.
   */
  @Test
  public void notificationShowsTheArchiveWhileThePromptWaits() throws Exception
  {
    // a.zip holds x.txt with "new" while an x.txt with "old" already sits beside it, so
    // extract-here must ask about replacing.
    try (ZipFile z=new ZipFile(file("h5d/a.zip")))
    {
      z.addFile(AppDriver.file("h5src/x.txt","new"));
    }
    AppDriver.file("h5d/x.txt","old");
    main=AppDriver.startIn("h5d");
    shadowOf(main).clickMenuItem(R.id.extract_here);
    bc=AppDriver.launchNext(main,BackgroundCommand.class);
    // The task waits for the replace prompt, so it is still running.
    assertTrue(AppDriver.waitFor(() -> {
      Intent i=shadowOf(bc).getNextStartedActivity();
      return i!=null && i.getComponent().getClassName().equals(AskReplace.class.getName());
    }));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // Updates come once a second.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(bc); // The user leaves it.
    NotificationManager nm=(NotificationManager)bc.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1,shadowOf(nm).size());
    Notification n=shadowOf(nm).getAllNotifications().get(0);
    // The text is the archive's file name and the title is the activity's title.
    assertEquals("a.zip",String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    assertEquals(bc.getTitle().toString(),String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));

    // Resuming the activity cancels the notification.
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(bc);
    assertEquals(0,shadowOf(nm).size());
    // AskReplace was only observed, not built, so its answer N is delivered straight to the
    // retained fragment.
    bc.retainedFragment.onActivityResult(9,Activity.RESULT_OK,new Intent().putExtra("resstr","N"));
    assertTrue(AppDriver.waitFor(() -> bc.retainedFragment.isDone()));
    assertEquals("old",new String(java.nio.file.Files.readAllBytes(file("h5d/x.txt").toPath())));
  }
}
