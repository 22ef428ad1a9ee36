/*
 * Robolectric tests of what the app's jobs depend on: PathF's path splitting and archive-name
 * checks, the expiry, remembering and reset of the PasswordCache, and the Browse, GetPassword and
 * Help screens started with the extras their callers pass. The Browse cases share three helpers.
 * tap clicks a list row by its text, rows reads the whole list, and browse takes the Browse that a
 * caller started through AppDriver, taps the rows, presses OK and hands the answer back. The cache
 * test uses the single shared PasswordCache and Robolectric's controllable clock, so it resets the
 * cache first and steps the clock instead of waiting.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

// Rules the jobs rest on (paths, archive names, the password cache) and the Browse, GetPassword
// and Help screens started with the extras their callers pass.
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest
{
  @Test
  public void pathSplittingAndExtensions()
  {
    assertEquals("b.txt",PathF.pointToName("/a/b.txt"));
    assertEquals("/a",PathF.removeNameFromPath("/a/b.txt"));
    // A name just under the root keeps "/" as its folder, while a bare name with no slash gets an
    // empty folder.
    assertEquals("/",PathF.removeNameFromPath("/b.txt"));
    assertEquals("",PathF.removeNameFromPath("b.txt"));
    assertEquals("/a/",PathF.addEndSlash("/a"));
    assertEquals("/a/",PathF.addEndSlash("/a/"));
    assertEquals("/a",PathF.removeEndSlash("/a/"));
    // The lone root slash is not stripped to an empty string.
    assertEquals("/",PathF.removeEndSlash("/"));
    // Only the last dot counts, so x.tar.gz gives gz and not tar.gz.
    assertEquals("gz",PathF.getExt("x.tar.gz"));
    // The dot in the folder d.ir is not taken as an extension, because the last part of the path
    // has none.
    assertEquals("",PathF.getExt("/d.ir/name"));
    // A null extension removes the current one together with its dot.
    assertEquals("/d.ir/name",PathF.setExt("/d.ir/name.txt",null));
    // With no extension present, setExt appends one and again ignores the dot in the folder name.
    assertEquals("/d.ir/name.zip",PathF.setExt("/d.ir/name","zip"));
    assertEquals("/a/b.zip",PathF.setExt("/a/b.rar","zip"));
    // A full path starts with a slash; a relative path with a folder in it does not count.
    assertTrue(PathF.isFullPath("/a"));
    assertFalse(PathF.isFullPath("a/b"));
  }

  @Test
  public void archiveNamesOpenAsArchives()
  {
    // Case is ignored (A.ZIP), the tar forms are matched, and so are later volumes of a set:
    // .partN.rar, .r00 and .z01.
    for (String name:new String[]{"a.rar","A.ZIP","b.7z","c.tar","d.tar.gz","e.tgz","f.bz2","g.xz",
                                  "v.part2.rar","v.r00","v.z01"})
      assertTrue(name,PathF.isArcName("/sd/"+name));
    // Rejected here: a bare word equal to an extension, a file inside a folder named like an
    // archive, a one-digit .r0, and a name in which .rar is not the last extension.
    for (String name:new String[]{"a.txt","rar","dir.rar/file","x.r0","x.rar.bak"})
      assertFalse(name,PathF.isArcName("/sd/"+name));
  }

  @Test
  public void passwordCacheLifetimeRememberAndReset()
  {
    // getInstance returns one cache shared by the whole process, so reset clears anything other
    // tests left in it.
    PasswordCache cache=PasswordCache.getInstance();
    cache.reset();
    // The lifetime is in milliseconds: 60000 ms outlives the 59 s step below, and the entry is
    // gone 2 s later, at 61 s.
    cache.addPassword("/sd/a.rar","pw".toCharArray(),60000L);
    assertArrayEquals("pw".toCharArray(),cache.getPassword("/sd/a.rar"));
    // Entries are kept per archive name, so another name gets null.
    assertNull(cache.getPassword("/sd/b.rar"));
    // ShadowSystemClock moves Robolectric's clock at once, so no real time passes.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
    assertArrayEquals("pw".toCharArray(),cache.getPassword("/sd/a.rar"));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    assertNull(cache.getPassword("/sd/a.rar"));

    // Mode 0 is "don't remember"; a remembered password serves every name until reset.
    cache.remember("all".toCharArray(),0);
    assertNull(cache.getPassword("/sd/c.rar"));
    cache.remember("all".toCharArray(),PasswordCache.REMEMBER_SESSION);
    assertArrayEquals("all".toCharArray(),cache.getPassword("/sd/c.rar"));
    cache.addPassword("/sd/d.rar","pw".toCharArray(),60000L);
    // reset drops the remembered password and the per-archive entries, including the one for d.rar
    // that has not yet expired.
    cache.reset();
    assertNull(cache.getPassword("/sd/c.rar"));
    assertNull(cache.getPassword("/sd/d.rar"));
  }

  /**
   * Clicks the Browse row whose adapter item equals the given text, with its position as both
   * position and id and no view. The test fails if no row matches.
   */
  private static void tap(Activity a,String row)
  {
    ListView list=(ListView)a.findViewById(R.id.browse_list);
    for (int I=0;I<list.getAdapter().getCount();I++)
      if (list.getAdapter().getItem(I).equals(row))
      {
        list.performItemClick(null,I,I);
        return;
      }
    throw new AssertionError(row+" not listed");
  }

  /**
   * Joins the items of all rows with spaces, as in ".. b/ x.rar", so a whole listing can be
   * compared as one string.
   */
  private static String rows(Activity a)
  {
    ListView list=(ListView)a.findViewById(R.id.browse_list);
    StringBuilder sb=new StringBuilder();
    for (int I=0;I<list.getAdapter().getCount();I++)
      sb.append(list.getAdapter().getItem(I)).append(' ');
    return sb.toString().trim();
  }

  // Runs the Browse that `caller` started: taps the rows, presses OK and hands the answer back.
  private static Browse browse(Activity caller,String... taps)
  {
    Browse b=AppDriver.launchNext(caller,Browse.class);
    for (String t:taps)
      tap(b,t);
    b.findViewById(R.id.browse_ok).performClick();
    // The answer is handed back only after Browse has finished with RESULT_OK, so a failed pick
    // stops the test here.
    assertEquals(Activity.RESULT_OK,shadowOf(b).getResultCode());
    AppDriver.returnResult(caller,b);
    return b;
  }

  private static String text(Activity a,int id)
  {
    return ((TextView)a.findViewById(id)).getText().toString();
  }

  @Test
  public void browseAnswersFolderFileAndSaveName() throws Exception
  {
    // Every file lives under AppDriver.root(), so the AppDriver.file calls name them by relative
    // paths such as brw/a/x.rar.
    File dir=new File(AppDriver.root(),"brw");
    new File(dir,"a/b").mkdirs();
    AppDriver.file("brw/a/x.rar","r");
    AppDriver.file("brw/a/y.txt","t");
    Intent base=new Intent(RuntimeEnvironment.getApplication(),Browse.class);

    // AskCreateVolume browses folders only and keeps the typed file name.
    AskCreateVolume create=Robolectric.buildActivity(AskCreateVolume.class,
        new Intent().putExtra("arcname",dir.getPath()+"/v.part2.rar")).setup().get();
    // The Browse button's handler is called directly, with no view, to start Browse.
    create.btnbrowse_clicked(null);
    // The taps go into a/, then b/, then back up with "..", so a is the folder answered and the
    // typed name v.part2.rar is kept after it.
    browse(create,"a/","b/","..");
    assertEquals(dir.getPath()+"/a/v.part2.rar",text(create,R.id.askcreate_filenameedit));

    // AskNextVolume lists files with the typed name's extension; the tapped one is answered.
    AskNextVolume next=Robolectric.buildActivity(AskNextVolume.class,
        new Intent().putExtra("arcname",dir.getPath()+"/a/x.rar")).setup().get();
    next.btnbrowse_clicked(null);
    Activity b=AppDriver.launchNext(next,Browse.class);
    // y.txt is left out because its extension differs from the typed x.rar, while the folder b/
    // and ".." still show.
    assertEquals(".. b/ x.rar",rows(b));
    // This first Browse is only inspected; it is finished and a second one is started for the real
    // pick.
    b.finish();
    next.btnbrowse_clicked(null);
    browse(next,"x.rar");
    assertEquals(dir.getPath()+"/a/x.rar",text(next,R.id.askvolume_filenameedit));

    // The Add dialog takes the archive name picked in its folder.
    AppDriver.file("brw/a/b/c.txt","c");
    MainActivity main=AppDriver.startIn("brw/a/b");
    // The add menu item starts GetArcNameActivity, which is then taken from the main screen.
    shadowOf(main).clickMenuItem(R.id.add);
    GetArcNameActivity ga=AppDriver.launchNext(main,GetArcNameActivity.class);
    ga.btnbrowse_clicked(null);
    // From b, ".." goes up to a, and x.rar is tapped there as the archive name.
    browse(ga,"..","x.rar");
    assertEquals(dir.getPath()+"/a/x.rar",text(ga,R.id.edt_arcname));

    // As TaskFragment saves a checksum list: the default name in the start folder.
    Intent save=new Intent(base).putExtra("browsesavefile",true)
        .putExtra("browsetitle",R.string.save_checksum_list).putExtra("browsesrc",dir.getPath())
        .putExtra("fname","sum_md5.txt");
    // Browse is built straight from the intent. Pressing OK without a tap answers the default
    // fname in the browsesrc folder: dir plus "/sum_md5.txt".
    b=Robolectric.buildActivity(Browse.class,save).setup().get();
    b.findViewById(R.id.browse_ok).performClick();
    assertEquals(dir.getPath()+"/sum_md5.txt",shadowOf(b).getResultIntent().getStringExtra("browseres"));
  }

  @Test
  public void getPasswordAnswersPasswordOrCancel()
  {
    // As BackgroundAPI.getPassword asks for an archive password during extraction.
    Intent intent=new Intent(RuntimeEnvironment.getApplication(),GetPassword.class)
        .putExtra("cmdoptype",2).putExtra("pswtype",Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE.ordinal())
        .putExtra("arcname","/sd/secret.rar").putExtra("fname","/sd/secret.rar");
    Activity a=Robolectric.buildActivity(GetPassword.class,intent).setup().get();
    assertTrue(((TextView)a.findViewById(R.id.psw_prompt)).getText().toString().contains("secret.rar"));
    ((EditText)a.findViewById(R.id.psw_edit)).setText("s3cret");
    ((CheckBox)a.findViewById(R.id.psw_remember)).setChecked(true);
    // OK answers with the typed characters, "Y" in resstr and, because the remember box is
    // checked, REMEMBER_SESSION in resrempsw.
    a.findViewById(R.id.psw_ok).performClick();
    Intent res=shadowOf(a).getResultIntent();
    assertEquals(Activity.RESULT_OK,shadowOf(a).getResultCode());
    assertArrayEquals("s3cret".toCharArray(),res.getCharArrayExtra("respsw"));
    assertEquals("Y",res.getStringExtra("resstr"));
    assertEquals(PasswordCache.REMEMBER_SESSION,res.getIntExtra("resrempsw",0));

    // A fresh activity from the same intent checks that Cancel answers RESULT_CANCELED with "C".
    a=Robolectric.buildActivity(GetPassword.class,intent).setup().get();
    a.findViewById(R.id.psw_cancel).performClick();
    assertEquals(Activity.RESULT_CANCELED,shadowOf(a).getResultCode());
    assertEquals("C",shadowOf(a).getResultIntent().getStringExtra("resstr"));
  }

  @Test
  public void helpShowsEveryTopicPage()
  {
    for (String topic:new String[]{"contents.html","ask_replace.html","benchmark.html","info_files.html",
                                   "profiles_add.html","navigation_panel.html","arcopt_general.html"})
    {
      Activity a=Robolectric.buildActivity(Help.class,
          new Intent().putExtra("helptopic",topic)).setup().get();
      String text=((TextView)a.findViewById(R.id.help_text)).getText().toString();
      // More than 50 characters and no "<" means the page was rendered as text, not shown as HTML
      // source and not left empty.
      assertTrue(topic,text.length()>50 && !text.contains("<"));
    }
  }
}
