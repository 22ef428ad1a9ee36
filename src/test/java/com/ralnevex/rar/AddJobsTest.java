/*
 * Drives the Add command end to end under Robolectric. A menu tap makes MainActivity start
 * GetArcNameActivity for a result, and AppDriver builds that page from the captured intent. The
 * test then sets the page and presses OK, and AppDriver hands the result back so main starts
 * BackgroundCommand, which runs until its task is done. Outcomes are checked on disk with zip4j or
 * in the list viewer's fields. The profile and volume-size pages are also built directly, without
 * main.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

// Add to archive from MainActivity's start: the options pages, a password, profiles.
@RunWith(RobolectricTestRunner.class)
public class AddJobsTest
{
  /**
   * Set by each test from AppDriver.startIn or startMain; add and ok use it as the activity that
   * asks for the archive-name page and receives its result.
   */
  private MainActivity main;

  // No ad between results.
  private static void disableAds()
  {
    // Changes the shared Advert instance rather than anything on main, and each test calls it
    // right after start, before the first command is run.
    Advert.getInstance().purchase=Advert.PURCHASE_NOADS.PRESENT;
  }

  /**
   * Taps Add in main's options menu, then builds the GetArcNameActivity that main asked for with a
   * result; the test fails if no such request appears.
   */
  private GetArcNameActivity add()
  {
    shadowOf(main).clickMenuItem(R.id.add);
    return AppDriver.launchNext(main,GetArcNameActivity.class);
  }

  /**
   * Pressing OK finishes the name page with its result; returnResult waits for the finish and
   * delivers that result to main, which then starts the archiving BackgroundCommand.
   */
  private void ok(GetArcNameActivity ga)
  {
    ga.findViewById(R.id.btn_ok).performClick();
    AppDriver.returnResult(main,ga);
  }

  /**
   * Opens the profiles popup and calls its listener as a click would; the id may be a menu
   * resource such as new_profile or a saved profile's index. Idling afterwards runs whatever the
   * pick posts.
   */
  private static void profilesMenu(GetArcNameActivity ga,int id)
  {
    ga.findViewById(R.id.btn_profiles).performClick();
    PopupMenu pm=ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
    AppDriver.idle();
  }

  private static boolean checked(Activity a,int id)
  {
    return ((CheckBox)a.findViewById(id)).isChecked();
  }

  private static int spinner(Activity a,int id)
  {
    return ((Spinner)a.findViewById(id)).getSelectedItemPosition();
  }

  /**
   * Three files, one in a subfolder, all selected by default, are packed to ZIP and then opened
   * from the list.
   */
  @Test
  public void addsTwoFilesAndFolderToNewZipAndListsIt() throws Exception
  {
    AppDriver.file("a1/a.txt","A");
    AppDriver.file("a1/b.txt","B");
    AppDriver.file("a1/dir/c.txt","C");
    main=AppDriver.startIn("a1");
    disableAds();
    GetArcNameActivity ga=add();
    EditText name=(EditText)ga.findViewById(R.id.edt_arcname);
    // All items are selected, so the folder names the archive; the format sets the extension.
    assertEquals(AppDriver.path("a1/a1.rar"),name.getText().toString());
    ((RadioButton)ga.findViewById(R.id.rad_zip)).setChecked(true);
    // Switching to ZIP only swaps the extension: a1.rar becomes a1.zip in the same folder.
    assertEquals(AppDriver.path("a1/a1.zip"),name.getText().toString());
    ok(ga);
    // Runs the archiving job until its retained task is done, then gives its result back to main.
    AppDriver.runStarted(main,BackgroundCommand.class);
    // A sorted set keeps the check independent of the order in which zip4j returns headers.
    TreeSet<String> entries=new TreeSet<>();
    try (ZipFile z=new ZipFile(AppDriver.path("a1/a1.zip")))
    {
      for (FileHeader h : z.getFileHeaders())
        entries.add(h.getFileName());
    }
    // The subfolder is stored as its own entry dir/ as well as its file, and the archive is
    // written inside the folder it was made from.
    assertEquals("[a.txt, b.txt, dir/, dir/c.txt]",entries.toString());
    assertEquals(AppDriver.path("a1"),main.listViewer.curDir);
    // The new archive appears only after a refresh on the looper, so the test waits instead of
    // reading the list at once.
    assertTrue(AppDriver.waitFor(() -> main.listViewer.fileList.stream().anyMatch(li -> li.name.equals("a1.zip"))));
    // Tapping the archive opens it through a second BackgroundCommand, after which the list shows
    // the archive's contents.
    AppDriver.tap(main,"a1.zip");
    AppDriver.runStarted(main,BackgroundCommand.class);
    assertTrue(main.listViewer.arcMode);
    TreeSet<String> listed=new TreeSet<>();
    // Dummy rows are skipped; the folder is listed as dir, without the trailing slash of its
    // entry.
    for (ListItem li : main.listViewer.fileList)
      if (!li.isDummy())
        listed.add(li.name);
    assertEquals("[a.txt, b.txt, dir]",listed.toString());
  }

  /**
   * Sharing files with ACTION_SEND_MULTIPLE starts archiving at once with only the shared files,
   * and main finishes once the job ends.
   */
  @Test
  public void sentFilesAreAddedAndTheAppCloses() throws Exception
  {
    java.util.ArrayList<android.net.Uri> uris=new java.util.ArrayList<>();
    uris.add(android.net.Uri.fromFile(AppDriver.file("a7/a.txt","A")));
    uris.add(android.net.Uri.fromFile(AppDriver.file("a7/b.txt","B")));
    // c.txt lies in the same folder but is not shared, so it must stay out of the archive.
    AppDriver.file("a7/c.txt","C");
    main=AppDriver.startMain(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris));
    disableAds();
    assertEquals(AppDriver.path("a7"),main.listViewer.curDir);
    // No menu tap here: main asks for GetArcNameActivity by itself for the shared files.
    GetArcNameActivity ga=AppDriver.launchNext(main,GetArcNameActivity.class);
    ((RadioButton)ga.findViewById(R.id.rad_zip)).setChecked(true);
    // The suggested name is read back because the test does not set it.
    String arcName=((EditText)ga.findViewById(R.id.edt_arcname)).getText().toString();
    ok(ga);
    AppDriver.runStarted(main,BackgroundCommand.class);
    try (ZipFile z=new ZipFile(arcName))
    {
      // Two entries, a.txt and b.txt, without the unshared c.txt.
      assertEquals(2,z.getFileHeaders().size());
    }
    assertTrue(main.isFinishing());
  }

  /**
   * A password set on the name page encrypts the ZIP, and extracting it later asks for that
   * password.
   */
  @Test
  public void passwordEncryptsAndExtractionAsksForIt() throws Exception
  {
    AppDriver.file("a2/x.txt","secret text");
    main=AppDriver.startIn("a2");
    disableAds();
    GetArcNameActivity ga=add();
    ((RadioButton)ga.findViewById(R.id.rad_zip)).setChecked(true);
    // The password button starts GetPassword for a result from the name page, not from main.
    ga.findViewById(R.id.btn_password).performClick();
    GetPassword gp=AppDriver.launchNext(ga,GetPassword.class);
    assertEquals(1,gp.getIntent().getIntExtra("cmdoptype",0));
    ((EditText)gp.findViewById(R.id.psw_edit)).setText("pw");
    gp.findViewById(R.id.psw_ok).performClick();
    // The typed password comes back to the name page, which keeps it as characters in pswResult.
    AppDriver.returnResult(ga,gp);
    assertEquals("pw",new String(ga.pswResult));
    ok(ga);
    AppDriver.runStarted(main,BackgroundCommand.class);
    // With the single file x.txt, the archive is named after that file.
    try (ZipFile z=new ZipFile(AppDriver.path("a2/x.zip")))
    {
      assertTrue(z.isEncrypted());
    }
    assertTrue(AppDriver.waitFor(() -> main.listViewer.fileList.stream().anyMatch(li -> li.name.equals("x.zip"))));
    // Deleting the source first leaves extraction nothing to replace, so the only prompt is the
    // password.
    new File(AppDriver.path("a2/x.txt")).delete();
    // Extract-here starts a BackgroundCommand, which in turn asks GetPassword for a result;
    // AppDriver.next skips any other requests it made.
    shadowOf(main).clickMenuItem(R.id.extract_here);
    BackgroundCommand bc=AppDriver.launchNext(main,BackgroundCommand.class);
    IntentForResult p=AppDriver.next(bc,i -> i.getComponent()!=null &&
      i.getComponent().getClassName().equals(GetPassword.class.getName()));
    // The password page is answered by hand with the password characters in respsw and Y in
    // resstr.
    shadowOf(bc).receiveResult(p.intent,Activity.RESULT_OK,
      new Intent().putExtra("respsw","pw".toCharArray()).putExtra("resstr","Y"));
    AppDriver.returnResult(main,bc);
    // Getting the original text back shows that the password decrypted the data.
    assertEquals("secret text",new String(Files.readAllBytes(new File(AppDriver.path("a2/x.txt")).toPath())));
  }

  /**
   * A profile saved from the popup as the default is reapplied both from the popup and on the next
   * Add.
   */
  @Test
  public void profileSavedFromMenuLoadsBackIntoPages() throws Exception
  {
    AppDriver.file("a3/x.txt","x");
    main=AppDriver.startIn("a3");
    disableAds();
    GetArcNameActivity ga=add();
    ((RadioButton)ga.findViewById(R.id.rad_zip)).setChecked(true);
    ((Spinner)ga.findViewById(R.id.spn_complevel)).setSelection(5);
    ((CheckBox)ga.findViewById(R.id.chb_testarc)).setChecked(true);
    ((EditText)ga.findViewById(R.id.edt_volsize)).setText("5");
    // New profile starts ProfilesAdd for a result from the name page.
    profilesMenu(ga,R.id.new_profile);
    ProfilesAdd pa=AppDriver.launchNext(ga,ProfilesAdd.class);
    ((AutoCompleteTextView)pa.findViewById(R.id.prof_name)).setText("mine");
    ((CheckBox)pa.findViewById(R.id.prof_def)).setChecked(true);
    // Saves the options as "mine" with the default box set, then returns the result to the name
    // page.
    pa.findViewById(R.id.prof_ok).performClick();
    AppDriver.returnResult(ga,pa);

    // Other settings on the pages, then the profile from the menu (its id is its index).
    ((RadioButton)ga.findViewById(R.id.rad_no_format)).setChecked(true);
    ((Spinner)ga.findViewById(R.id.spn_complevel)).setSelection(1);
    ((CheckBox)ga.findViewById(R.id.chb_testarc)).setChecked(false);
    ((EditText)ga.findViewById(R.id.edt_volsize)).setText("");
    // With no format chosen, the name takes .rar.
    assertEquals(AppDriver.path("a3/x.rar"),((EditText)ga.findViewById(R.id.edt_arcname)).getText().toString());
    profilesMenu(ga,0);
    assertTrue(((RadioButton)ga.findViewById(R.id.rad_zip)).isChecked());
    // Position 5 of the level spinner is what was set before saving.
    assertEquals(5,spinner(ga,R.id.spn_complevel));
    assertTrue(checked(ga,R.id.chb_testarc));
    assertEquals("5",((EditText)ga.findViewById(R.id.edt_volsize)).getText().toString());
    assertEquals(2,spinner(ga,R.id.spn_volunit)); // MB
    // Applying the profile's ZIP format also changes the name's extension.
    assertEquals(AppDriver.path("a3/x.zip"),((EditText)ga.findViewById(R.id.edt_arcname)).getText().toString());
    // Cancel closes the page, and its result goes back to main before the next Add.
    ga.findViewById(R.id.btn_cancel).performClick();
    AppDriver.returnResult(main,ga);

    // As the default profile it fills the pages of the next Add.
    GetArcNameActivity ga2=add();
    assertTrue(((RadioButton)ga2.findViewById(R.id.rad_zip)).isChecked());
    assertEquals(5,spinner(ga2,R.id.spn_complevel));
    assertFalse(ga2.findViewById(R.id.chb_solid).isEnabled()); // RAR only.
  }

  /**
   * Checks the text and unit chosen for a byte count, the byte count read back from them, and the
   * result of the create button.
   */
  @Test
  public void volumeSizeUnits()
  {
    // 1536*1024 = 1572864 bytes is saved as the last size.
    VolumeSize.saveVolSize(1536*1024L);
    // 3L<<30 bytes is 3*1024^3, so the text is 3 at unit position 3.
    AskCreateVolume a=Robolectric.buildActivity(AskCreateVolume.class,
      new Intent().putExtra("arcname","/v.z01").putExtra("volsize",3L<<30)).setup().get();
    AutoCompleteTextView edit=(AutoCompleteTextView)a.findViewById(R.id.askcreatevolumesize);
    Spinner unit=(Spinner)a.findViewById(R.id.listvolsize);
    // The largest unit that divides the size; the last saved size is the first suggestion.
    assertEquals("3",edit.getText().toString());
    assertEquals(3,unit.getSelectedItemPosition());
    assertEquals("1536 KB",edit.getAdapter().getItem(0));
    // 1572864 divides by 1024 but not by 1024*1024, so KB at position 1 with 1536 is chosen.
    VolumeSize.setVolSizeValue(edit,unit,1536*1024L);
    assertEquals("1536",edit.getText().toString());
    assertEquals(1,unit.getSelectedItemPosition());
    edit.setText("1.5");
    unit.setSelection(2);
    // 1.5 at unit position 2 gives 1.5*1048576 = 1572864 bytes, so fractional text is accepted.
    assertEquals(1572864L,VolumeSize.getVolSize(edit,unit));
    a.findViewById(R.id.askcreate_create).performClick();
    // resstr holds Y, the size in bytes, a bar and the volume name.
    assertEquals("Y1572864|/v.z01",shadowOf(a).getResultIntent().getStringExtra("resstr"));
    // Negative and non-numeric text both read as 0.
    edit.setText("-2");
    assertEquals(0L,VolumeSize.getVolSize(edit,unit));
    edit.setText("x");
    assertEquals(0L,VolumeSize.getVolSize(edit,unit));
  }

  /**
   * Two profiles are saved with the same options; ProfilesOrganize makes the second the default
   * and then deletes the first.
   */
  @Test
  public void organizeMakesDefaultAndDeletes()
  {
    GetArcNameActivity.ArchivingOptions opt=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.saveProfile("a",true,opt);
    ProfilesAdd.saveProfile("b",false,opt);
    ProfilesOrganize po=Robolectric.buildActivity(ProfilesOrganize.class).setup().get();
    ListView list=(ListView)po.findViewById(R.id.prof_list);
    // Checking row 1 and pressing set-default makes b the default, as CProfDefault shows below.
    list.setItemChecked(1,true);
    po.findViewById(R.id.prof_setdef).performClick();
    list.setItemChecked(0,true);
    po.findViewById(R.id.prof_delete).performClick();
    SharedPreferences sp=SystemF.getSharedPref();
    assertEquals("[b]",ProfilesAdd.readProfNames(sp).toString());
    assertEquals("b",sp.getString("CProfDefault",""));
    // Deleting a profile also removes its own keys, such as CP_a_Format.
    assertFalse(sp.contains("CP_a_Format"));
    assertEquals(1,list.getCount());
  }

  /**
   * Add in a folder with nothing in it shows a toast and starts no activity.
   */
  @Test
  public void addInEmptyFolderSaysNothingSelected()
  {
    main=AppDriver.startIn("a4");
    disableAds();
    shadowOf(main).clickMenuItem(R.id.add);
    AppDriver.idle();
    assertEquals(main.getString(R.string.no_file_selected),ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(main).getNextStartedActivityForResult());
  }
}
