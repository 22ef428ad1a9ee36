package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Asks for a new name. A file or folder ("arcname" empty, "fname" its path) is renamed here; a
 * name inside an archive is renamed by BackgroundCommand opType 9. Answers the new name alone
 * in "fname".
 */
public class Rename extends AppCompatActivity
{
  private String arcName,oldName;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rename_dlg);
    setTitle(R.string.fo_rename_title);

    Intent intent=getIntent();
    arcName=intent.getStringExtra("arcname");
    if (arcName==null)
      arcName="";
    oldName=intent.getStringExtra("fname");
    if (savedInstanceState==null)
      ((EditText)findViewById(R.id.rename_edit)).append(PathF.pointToName(oldName));
  }

  public void btnok_clicked(View v)
  {
    String name=getName();
    if (name.isEmpty() || name.contains("/") || name.equals(PathF.pointToName(oldName)))
    {
      Toast.makeText(this,R.string.util_name_rename_edit_error,Toast.LENGTH_SHORT).show();
      return;
    }
    // Keep the folder part; at the archive root it is empty.
    String dir=PathF.removeNameFromPath(oldName);
    String fullName=dir.isEmpty() ? name : PathF.addEndSlash(dir)+name;

    if (arcName.isEmpty())
    {
      File dest=new ExFile(fullName);
      if (dest.exists())
        Toast.makeText(this,String.format(StrF.st(R.string.fo_rename_exists),name),Toast.LENGTH_SHORT).show();
      else if (!new ExFile(oldName).renameTo(dest))
        Toast.makeText(this,String.format(StrF.st(R.string.msg_filerename),oldName,fullName),Toast.LENGTH_SHORT).show();
      else
        done(RESULT_OK);
    }
    else
    {
      LibCmdData data=new LibCmdData();
      data.arcName=arcName;
      data.fileNames=new String[]{oldName,fullName};
      Intent intent=new Intent(this,BackgroundCommand.class);
      intent.putExtra("cmdoptype",9);
      intent.putExtra("cmddata",data);
      startActivityForResult(intent,1);
    }
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  // The edit field keeps its text over recreation, so it gives the name after opType 9 too.
  private String getName()
  {
    return ((EditText)findViewById(R.id.rename_edit)).getText().toString().trim();
  }

  private void done(int resultCode)
  {
    Intent result=new Intent();
    result.putExtra("fname",getName());
    setResult(resultCode,result);
    finish();
  }

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // The archive is listed again by the caller, whatever the engine reported.
    if (requestCode==1)
      done(resultCode);
  }
}
