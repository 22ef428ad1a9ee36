package com.ralnevex.rar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import net.lingala.zip4j.model.FileHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application=App.class)
public class HwScratchTest
{
  static BackgroundCommand run(int op,LibCmdData d)
  {
    Intent i=new Intent(App.ctx(),BackgroundCommand.class).putExtra("cmdoptype",op).putExtra("cmddata",d);
    return Robolectric.buildActivity(BackgroundCommand.class,i).setup().get();
  }
  static List<String> zip(String arc,String psw) throws Exception
  {
    List<String> l=new ArrayList<>();
    for (FileHeader h : new net.lingala.zip4j.ZipFile(arc,psw==null?null:psw.toCharArray()).getFileHeaders()) l.add(h.getFileName());
    return l;
  }

  @Test public void all() throws Exception
  {
    File r=AppDriver.root();
    byte big[]=new byte[200000]; new Random(1).nextBytes(big);
    File b=new File(r,"big.bin"); java.nio.file.Files.write(b.toPath(),big);
    AppDriver.file("d/a.txt","aaa"); AppDriver.file("d/s/b.txt","bbb");
    // add with volumes and pause, password, test, delete sources
    LibCmdData d=new LibCmdData(); d.arcName=r+"/v.zip"; d.fileNames=new String[]{b.getPath(),r+"/d"};
    d.arcFormat=1; d.compMethod=0; d.volSize=70000; d.volPause=true; d.password="pw".toCharArray(); d.testArchived=true; d.deleteFiles=true;
    BackgroundCommand bc=run(1,d);
    for (int k=0;k<2;k++)
    {
      final BackgroundCommand fb=bc;
      assertTrue(AppDriver.waitFor(() -> { ShadowActivity.IntentForResult x=shadowOf(fb).peekNextStartedActivityForResult(); return x!=null; }));
      ShadowActivity.IntentForResult req=shadowOf(bc).getNextStartedActivityForResult();
      assertEquals(AskCreateVolume.class.getName(),req.intent.getComponent().getClassName());
      System.out.println("ask "+req.intent.getStringExtra("arcname")+" "+req.intent.getLongExtra("volsize",0));
      shadowOf(bc).receiveResult(req.intent,Activity.RESULT_OK,new Intent().putExtra("resstr",k==0?"Y70000|x":"A70000|x"));
    }
    assertTrue(AppDriver.waitFor(bc::isFinishing));
    Intent res=shadowOf(bc).getResultIntent();
    System.out.println("result "+res.getExtras()+" msgs "+bc.retainedFragment.msgList);
    assertEquals(r+"/v.zip",res.getStringExtra("arcname"));
    System.out.println(Arrays.toString(r.list())+" "+zip(r+"/v.zip","pw"));
    assertFalse(b.exists());

    // RAR write refused
    d=new LibCmdData(); d.arcName=r+"/x.rar"; d.fileNames=new String[]{r+"/v.zip"}; d.arcFormat=0;
    bc=run(1,d);
    final BackgroundCommand f2=bc;
    assertTrue(AppDriver.waitFor(() -> f2.retainedFragment.isDone()));
    AppDriver.idle();
    System.out.println("rar msgs "+bc.retainedFragment.msgList+" finishing "+bc.isFinishing());
    // repair
    d=new LibCmdData(); d.arcName=""; d.fileNames=new String[]{r+"/v.zip"};
    bc=run(6,d);
    final BackgroundCommand f3=bc;
    assertTrue(AppDriver.waitFor(() -> f3.retainedFragment.isDone()));
    AppDriver.idle();
    System.out.println("repair msgs "+bc.retainedFragment.msgList);
    // cancel during volume prompt
    java.nio.file.Files.write(b.toPath(),big);
    d=new LibCmdData(); d.arcName=r+"/c.zip"; d.fileNames=new String[]{b.getPath()}; d.arcFormat=1; d.volSize=70000; d.volPause=true;
    bc=run(1,d);
    final BackgroundCommand f4=bc;
    assertTrue(AppDriver.waitFor(() -> shadowOf(f4).peekNextStartedActivityForResult()!=null));
    ShadowActivity.IntentForResult req=shadowOf(bc).getNextStartedActivityForResult();
    shadowOf(bc).receiveResult(req.intent,Activity.RESULT_OK,new Intent().putExtra("resstr","C"));
    assertTrue(AppDriver.waitFor(() -> f4.retainedFragment.isDone() || f4.retainedFragment.isCancelled()));
    Thread.sleep(300); AppDriver.idle();
    System.out.println("after cancel "+Arrays.toString(r.list())+" finishing "+bc.isFinishing());
    // benchmark
    d=new LibCmdData(); d.threads=2;
    bc=run(7,d);
    final BackgroundCommand f5=bc;
    assertTrue(AppDriver.waitFor(() -> ((TextView)f5.findViewById(R.id.benchmarkSpeedCur)).getText().length()>0));
    System.out.println("bench "+((TextView)bc.findViewById(R.id.benchmarkSpeedCur)).getText()+" / "+((TextView)bc.findViewById(R.id.dataCompressedValue)).getText());
    bc.retainedFragment.cancel();
    assertTrue(AppDriver.waitFor(() -> !f5.retainedFragment.isRunning()));
  }
}
