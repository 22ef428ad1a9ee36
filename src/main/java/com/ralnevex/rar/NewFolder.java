/*
 * A dialog that returns the new folder's full path, built from the "destpath" extra and the typed
 * name. createFileFolder makes a single folder at a given path, reports failures in a toast, and
 * does nothing else on success.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

// Asks the name of a new folder in "destpath"; answers its full path in "foldername".
public class NewFolder extends AppCompatActivity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_folder);
    setTitle(R.string.list_new_folder);
  }

  public void btnok_clicked(View v)
  {
    // Trimmed; an empty name leaves the dialog open and returns nothing.
    String name=((EditText)findViewById(R.id.newfolder_name)).getText().toString().trim();
    if (name.isEmpty())
      return;
    Intent intent=new Intent();
    // addEndSlash keeps the slash single: "/sdcard" and "new" give "/sdcard/new", as does
    // "/sdcard/".
    intent.putExtra("foldername", PathF.addEndSlash(getIntent().getStringExtra("destpath"))+name);
    setResult(RESULT_OK, intent);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  // Makes the folder through ExFile; tells when it exists or cannot be made.
  public static void createFileFolder(Activity activity, String path)
  {
    File f=new ExFile(path);
    String msg=null;
    // Existence is checked first, so an existing file or folder gives the exists message rather
    // than the creation error.
    if (f.exists())
      msg=String.format(StrF.st(R.string.list_folder_exists), path);
    else if (!f.mkdir())
      msg=String.format(StrF.st(R.string.fmt_error_dircreate), path);
    if (msg!=null)
      Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
  }
}
