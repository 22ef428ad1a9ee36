/*
 * Drives MainActivity under Robolectric into the information, settings and purchase screens and
 * checks what they show or store. Helpers read one view's text, gather every text under a view,
 * fire menu items directly and build a fresh options menu to see whether the purchase item is
 * visible. Each test starts its own MainActivity, opens a screen through a menu item or a tap, and
 * hands results back with AppDriver.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Archive and file information, settings and purchase, from MainActivity's start.
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest
{
  private static String text(Activity a,int id)
  {
    return ((TextView)a.findViewById(id)).getText().toString();
  }

  // All texts shown under v, one per line.
  private static String texts(View v)
  {
    // A TextView's own text ends the descent; groups are walked child by child in order, so a
    // label and its value come out as adjacent lines.
    if (v instanceof TextView)
      return ((TextView)v).getText()+"\n";
    String s="";
    if (v instanceof ViewGroup)
      for (int i=0;i<((ViewGroup)v).getChildCount();i++)
        s+=texts(((ViewGroup)v).getChildAt(i));
    return s;
  }

  private static void menu(MainActivity m,int id)
  {
    m.onOptionsItemSelected(new RoboMenuItem(id));
    AppDriver.idle();
  }

  // Runs a hash button and returns the hashes it lists.
  private static Set<String> hashes(InfoFiles info,int button)
  {
    info.findViewById(button).performClick();
    // The save button is enabled once hashing ends, so it marks when the list is complete.
    assertTrue(AppDriver.waitFor(() -> info.findViewById(R.id.button_save_hashlist).isEnabled()));
    ListAdapter list=((ListView)info.findViewById(R.id.hashlist)).getAdapter();
    Set<String> res=new HashSet<>();
    // A set drops the list's order, so the comparison holds whatever order the files were hashed
    // in.
    for (int i=0;i<list.getCount();i++)
      res.add(((HashItem)list.getItem(i)).hash);
    return res;
  }

  private static boolean purchaseShown(MainActivity m)
  {
    Menu menu=new RoboMenu(m);
    // The menu is created and then prepared, so visibility reflects what onPrepareOptionsMenu
    // decides.
    m.onCreateOptionsMenu(menu);
    m.onPrepareOptionsMenu(menu);
    return menu.findItem(R.id.purchase).isVisible();
  }

  @Test
  public void fileInfoCountsHashesAndSavesList() throws Exception
  {
    AppDriver.file("a.txt","one");
    AppDriver.file("b.txt","two");
    assertTrue(new File(AppDriver.root(),"sub").mkdir());
    MainActivity main=AppDriver.startMain();
    // Nothing selected: the info command takes the whole folder.
    menu(main,R.id.info);
    InfoFiles info=AppDriver.launchNext(main,InfoFiles.class);
    assertTrue(AppDriver.waitFor(() -> !text(info,R.id.text_file_count).isEmpty()));
    // Two files and one folder are counted, and the total size of 6 is the three bytes of one plus
    // the three of two.
    assertEquals("2",text(info,R.id.text_file_count));
    assertEquals("1",text(info,R.id.text_folder_count));
    assertEquals("6",text(info,R.id.text_total_size));

    assertEquals(new HashSet<>(Arrays.asList("f97c5d29941bfb1b2fdab0874906ab82",
      "b8e1b67d296c702a221bd57a2404bf4f")),hashes(info,R.id.button_calc_md5));
    assertEquals(new HashSet<>(Arrays.asList("7a6c86f1","11ca8a66")),hashes(info,R.id.button_calc_crc32));

    // Save: Browse proposes the name in the selection's folder, OK takes it.
    info.findViewById(R.id.button_save_hashlist).performClick();
    Browse browse=AppDriver.launchNext(info,Browse.class);
    // After the CRC32 run the proposed name is checksum_crc32.txt, in the storage root that holds
    // the files.
    assertEquals("checksum_crc32.txt",text(browse,R.id.browse_name));
    browse.findViewById(R.id.browse_ok).performClick();
    AppDriver.returnResult(info,browse);
    File saved=new File(AppDriver.root(),"checksum_crc32.txt");
    String list=new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8);
    // Each line is the hash, two spaces and the file name.
    assertTrue(list,list.contains("7a6c86f1  a.txt\n") && list.contains("11ca8a66  b.txt\n"));

    info.findViewById(R.id.button_info_close).performClick();
    AppDriver.returnResult(main,info);
    // Closing the screen passes the saved list's path back as fname.
    assertEquals(saved.getPath(),shadowOf(info).getResultIntent().getStringExtra("fname"));
  }

  @Test
  public void archiveInfoShowsFormatCountsAndComment() throws Exception
  {
    try (ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(new File(AppDriver.root(),"t.zip"))))
    {
      // dir/ is a folder entry written with no data, so the archive holds two files and one
      // folder.
      for (String name : new String[]{"a.txt","dir/","dir/b.txt"})
      {
        zip.putNextEntry(new ZipEntry(name));
        if (!name.endsWith("/"))
          zip.write("some text".getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
      zip.setComment("Hello comment");
    }
    MainActivity main=AppDriver.startMain();
    AppDriver.tap(main,"t.zip");
    AppDriver.runStarted(main,BackgroundCommand.class);
    assertTrue(main.listViewer.arcMode);
    menu(main,R.id.info);
    InfoArchive info=AppDriver.launchNext(main,InfoArchive.class);
    AppDriver.runStarted(info,BackgroundCommand.class);
    String shown=texts(info.findViewById(R.id.arcinfo_table));
    assertTrue(shown,shown.toUpperCase().contains("ZIP"));
    // texts puts each TextView on its own line, so a label followed by its count reads as label,
    // newline, count.
    assertTrue(shown,shown.contains(StrF.st(R.string.ia_files)+"\n2\n"));
    assertTrue(shown,shown.contains(StrF.st(R.string.ia_folders)+"\n1\n"));
    assertEquals("Hello comment",text(info,R.id.arcinfo_comment));
    assertEquals(View.VISIBLE,info.findViewById(R.id.arcinfo_comment).getVisibility());
  }

  @Test
  public void startFolderFromSettingsIsWhereListOpens() throws Exception
  {
    File start=new File(AppDriver.root(),"start");
    assertTrue(start.mkdir());
    AppDriver.file("start/inside.txt","x");
    MainActivity main=AppDriver.startMain();
    menu(main,R.id.settings);
    SettingsActivity settings=AppDriver.launchNext(main,SettingsActivity.class);
    // The user taps the start folder, types it and presses OK.
    settings.getListView().performItemClick(null,0,0);
    EditTextPreference pref=(EditTextPreference)settings.findPreference("prefs_start_folder");
    pref.getEditText().setText(start.getPath());
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.idle();
    settings.onBackPressed();
    AppDriver.returnResult(main,settings);

    // A fresh MainActivity reads the stored folder and opens there.
    MainActivity again=AppDriver.startMain();
    assertEquals(start.getPath(),again.listViewer.curDir);
    assertTrue(AppDriver.waitFor(() -> again.listViewer.fileList.stream().anyMatch(li -> li.name.equals("inside.txt"))));
  }

  @Test
  public void purchaseAnswersUnpaidAndCancelSaysSo()
  {
    MainActivity main=AppDriver.startMain();
    // By default the status is MISSING and the purchase item is shown.
    assertEquals(Advert.PURCHASE_NOADS.MISSING,Advert.getInstance().purchase);
    assertTrue(purchaseShown(main));

    menu(main,R.id.purchase);
    Activity buy=AppDriver.launchNext(main,StoreBilling.BuyFlow.class);
    // Backing out of the buy flow cancels it; main reports this with the canceled toast, and the
    // status does not change.
    buy.onBackPressed();
    AppDriver.returnResult(main,buy);
    assertEquals(StrF.st(R.string.purch_canceled),ShadowToast.getTextOfLatestToast());
    assertEquals(Advert.PURCHASE_NOADS.MISSING,Advert.getInstance().purchase);
    assertTrue(purchaseShown(main));
  }

  @Test
  public void paidUserGetsNoPurchaseItem()
  {
    // The static paid flag is set before start so Advert comes up PRESENT, and the finally block
    // clears it even if an assertion fails.
    StoreBilling.paid=true;
    try
    {
      MainActivity main=AppDriver.startMain();
      assertEquals(Advert.PURCHASE_NOADS.PRESENT,Advert.getInstance().purchase);
      assertFalse(purchaseShown(main));
    }
    finally
    {
      StoreBilling.paid=false;
    }
  }
}
