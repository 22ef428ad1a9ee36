/*
 * Asks for the name and size of a new archive volume. The file name comes from the "arcname"
 * extra, and the size controls are filled through VolumeSize with the "volsize" extra as the
 * preset. The result goes back in "resstr", as "C" for cancel, or "Y" or "A" followed by the size,
 * "|" and the name. The browse button opens a folder picker, and its answer replaces the folder
 * part of the typed path while keeping the file name.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

public class AskCreateVolume extends AppCompatActivity
{

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.askcreatevolume);

    Intent intent=getIntent();
    String fname=intent.getStringExtra("arcname");
    EditText fileEdit=(EditText)findViewById(R.id.askcreate_filenameedit);
    fileEdit.append(fname);

    AutoCompleteTextView edit=(AutoCompleteTextView)findViewById(R.id.askcreatevolumesize);
    Spinner list=(Spinner)findViewById(R.id.listvolsize);
    VolumeSize.fillVolSizeList(this,edit,list);
    VolumeSize.fillVolItemList(this,list);
    // A missing "volsize" extra yields 0, which is passed on to VolumeSize as the preset.
    long specVolSize=intent.getLongExtra("volsize",0);
    VolumeSize.setVolSizeValue(edit,list,specVolSize);
  }

  private void done(String resstr)
  {
    Intent result=new Intent();
    result.putExtra("resstr",resstr);
    setResult(RESULT_OK,result);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    done("C");
  }

  private void btnsuccess_clicked(boolean create_all)
  {
    String fname;

    EditText fileEdit=(EditText)findViewById(R.id.askcreate_filenameedit);
    fname=fileEdit.getText().toString();

    AutoCompleteTextView edit=(AutoCompleteTextView)findViewById(R.id.askcreatevolumesize);
    Spinner list=(Spinner)findViewById(R.id.listvolsize);
    long vol_size=VolumeSize.getVolSize(edit,list);

    // "A" marks the create-all button and "Y" a single create.
    String strstatus=(create_all ? "A":"Y");
    // Example: create all, size 1048576 and name /sdcard/a.part2.rar give
    // "A1048576|/sdcard/a.part2.rar". The digits hold no "|", so the first one separates the size
    // from the name.
    done(strstatus+String.valueOf(vol_size)+"|"+fname);
  }

  public void btncreate_clicked(View v)
  {
    btnsuccess_clicked(false);
  }

  public void btncreateall_clicked(View v)
  {
    btnsuccess_clicked(true);
  }

  public void btnbrowse_clicked(View v)
  {
    Intent intent=new Intent(this,Browse.class);
    intent.putExtra("browseflonly",true);
    intent.putExtra("browsetitle",R.string.browse_title_find_dest_folder);

    EditText fileEdit=(EditText)findViewById(R.id.askcreate_filenameedit);
    String path_to_view=fileEdit.getText().toString();
    // Only the folder is passed, so the picker opens where the typed file would go.
    path_to_view=PathF.removeNameFromPath(path_to_view);

    intent.putExtra("browsesrc",path_to_view);
    startActivityForResult(intent,3); // 3=Browse folder
  }

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    switch (requestCode)
    {
      case 3:
        // A cancelled pick leaves the typed name untouched, and data is not read.
        if (resultCode!=RESULT_OK)
          return;
        String name=data.getStringExtra("browseres");
        name=PathF.addEndSlash(name);
        EditText fileEdit=(EditText)findViewById(R.id.askcreate_filenameedit);
        String origName=fileEdit.getText().toString();
        origName=PathF.pointToName(origName);
        // Example: typed /sdcard/old/a.rar and picked /sdcard/new give /sdcard/new/a.rar.
        name=PathF.addEndSlash(name)+origName;
        fileEdit.setText(name);
        // Moves the caret to the end of the new text.
        fileEdit.setSelection(fileEdit.getText().length());
        break;
    }
  }
}
