/*
 * Confirms and starts archive repair in two steps. askRepair collects the archive names, and this
 * screen lists them by file name (request 16). On RESULT_OK the caller runs doRepair, which
 * collects the names from the list again and starts BackgroundCommand with opType 6 (request 17).
 * The list's state when doRepair runs is what decides which archives are repaired.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The repair prompt naming the archives to repair. It answers RESULT_OK to go on.
 */
public class CmdRepair extends AppCompatActivity
{
  // Inside an archive the open archive is repaired, otherwise the selected files.
  private static String[] getArcNames(FileListViewer list)
  {
    if (list.arcMode)
      return new String[]{list.getArcName()};
    // An empty array tells askRepair that nothing is selected.
    return list.isAnythingSelected() ? list.getSelected(false) : new String[0];
  }

  public static void askRepair(Activity activity,FileListViewer list)
  {
    String[] names=getArcNames(list);
    if (names.length==0)
    {
      Toast.makeText(activity,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent=new Intent(activity,CmdRepair.class);
    intent.putExtra("arcnames",names);
    activity.startActivityForResult(intent,16);
  }

  // Repaired archives are written to the folder of the originals.
  public static void doRepair(Activity activity,FileListViewer list)
  {
    LibCmdData data=new LibCmdData();
    data.fileNames=getArcNames(list);
    // The list's current folder is both the originals' folder and the output folder.
    data.destPath=list.getDir();
    Intent intent=new Intent(activity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",6);
    intent.putExtra("cmddata",data);
    activity.startActivityForResult(intent,17);
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.repair_dlg);
    setTitle(R.string.fo_repair_title);

    StringBuilder text=new StringBuilder(StrF.st(R.string.fo_repair_ask));
    // Only the file name of each archive is shown, under the question text.
    for (String name : getIntent().getStringArrayExtra("arcnames"))
      text.append('\n').append(PathF.pointToName(name));
    ((TextView)findViewById(R.id.repair_names)).setText(text);
  }

  public void btnok_clicked(View v)
  {
    setResult(RESULT_OK);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }
}
