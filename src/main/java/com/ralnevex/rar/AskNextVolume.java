/*
 * Asks for the path of the next archive volume, starting from the "arcname" extra. It returns "Y"
 * plus the edited path, or "C" on cancel, in the "resstr" extra. Browse opens a file picker at the
 * typed path's folder, filtered by its extension, and the picked path replaces the text.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class AskNextVolume extends AppCompatActivity
{

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.asknextvolume);

    Intent intent=getIntent();
    String fname=intent.getStringExtra("arcname");
    EditText lname=(EditText)findViewById(R.id.askvolume_filenameedit);
    lname.append(fname);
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

  public void btnok_clicked(View v)
  {
    String fname;
    EditText lname=(EditText)findViewById(R.id.askvolume_filenameedit);
    fname=lname.getText().toString();
    done("Y"+fname);
  }

  public void btnbrowse_clicked(View v)
  {
    Intent intent=new Intent(this,Browse.class);
    // false here, unlike the volume creation dialog, because a file must be picked rather than a
    // folder.
    intent.putExtra("browseflonly",false);
    intent.putExtra("browsetitle",R.string.browse_title_find_next_vol);
    EditText lname=(EditText)findViewById(R.id.askvolume_filenameedit);
    String typedName=lname.getText().toString();
    String srcFolder=PathF.removeNameFromPath(typedName);
    // A bare name such as a.r01 has no folder part, so browsing starts at the root "/".
    intent.putExtra("browsesrc",srcFolder.isEmpty() ? "/":srcFolder);
    // The filter is the typed name's extension from PathF.getExt with a dot prefixed, so only
    // likely volume files show up.
    intent.putExtra("browseflt",new String[]{"."+PathF.getExt(typedName)});
    startActivityForResult(intent,3); // 3=find next volume
  }

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    switch (requestCode)
    {
      case 3:
        if (resultCode!=RESULT_OK)
          return;
        String name=data.getStringExtra("browseres");
        EditText lname=(EditText)findViewById(R.id.askvolume_filenameedit);
        // The picked path replaces the whole text, folder included.
        lname.setText(name);
        lname.setSelection(lname.getText().length());
        break;
    }
  }
}
