package com.ralnevex.rar;

import static org.junit.Assert.*;
import android.app.AlertDialog;
import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application=App.class)
public class H3ScratchTest
{
  public static class A extends android.app.Activity implements DlgFragment.DlgCallback
  {
    int type=-1,which;
    public void onDlgClick(int t,int w){type=t;which=w;}
  }

  @Test
  public void dlg()
  {
    A a=Robolectric.buildActivity(A.class).setup().get();
    DlgFragment.askYesNo(a,R.string.warning,"text",2);
    TestApp.idle();
    AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    assertEquals(2,a.type);
    assertEquals(DialogInterface.BUTTON_POSITIVE,a.which);
    DlgFragment.infoMsg(a,R.string.warning,"text",4);
    TestApp.idle();
    d=(AlertDialog)ShadowDialog.getLatestDialog();
    d.cancel();
    TestApp.idle();
    assertEquals(4,a.type);
    SystemF.alarm();
    assertTrue(SystemF.getFreeMem()>=0);
    assertFalse(ExFile.requireElevation(TestApp.root().getPath()));
    assertTrue(ExternalCard.isEntireCardWritable());
    assertEquals("é", new CharToWide().convert(new byte[]{(byte)0xc3,(byte)0xa9,0,5},true));
    assertEquals("1 234 567",StrF.spaceFormat(1234567));
  }
}
