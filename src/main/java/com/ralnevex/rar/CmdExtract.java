/*
 * Collects extraction options and hands them to the background engine. getExtrOpt works out a
 * default destination and opens this screen. The caller later passes the returned intent to
 * doOptExtract, which packs it into LibCmdData for BackgroundCommand. The screen offers recent
 * destinations from a list kept in shared preferences, with the newest first. The browse button
 * opens Browse with request 3, and onActivityResult puts the chosen folder into the destination
 * field.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The extraction options screen (request 2) and the start of extraction (opType 2, request 5).
 */
public class CmdExtract extends AppCompatActivity
{
  /**
   * Preference key of the destination history; onCreate reads it for the drop-down and
   * btnok_clicked rewrites it.
   */
  private static final String HISTORY_KEY="ExtrPathHistory";
  /**
   * Most destinations kept; older ones fall off the end.
   */
  private static final int HISTORY_SIZE=16;

  // names are archives when arcName is empty, otherwise names inside arcName.
  public static void getExtrOpt(Activity activity,String arcName,String[] names)
  {
    if (names.length==0)
    {
      Toast.makeText(activity,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    String dest;
    // One archive goes to a folder named after it; several go to the current folder.
    if (!arcName.isEmpty() || names.length==1)
    {
      // Inside an archive the archive itself names the destination, however many entries are
      // selected.
      String arc=arcName.isEmpty() ? names[0]:arcName;
      // The destination joins the archive's folder with the archive's name passed through setExt
      // with a null extension.
      dest=PathF.addEndSlash(PathF.removeNameFromPath(arc))+PathF.setExt(PathF.pointToName(arc),null);
    }
    else
      dest=PathF.removeNameFromPath(names[0]);
    Intent intent=new Intent(activity,CmdExtract.class);
    intent.putExtra("destpath",dest);
    // Inside an archive this is 1, so the own-folder option stays disabled in onCreate.
    intent.putExtra("arccount",arcName.isEmpty() ? names.length:1);
    activity.startActivityForResult(intent,2);
  }

  // A null options intent extracts beside the archive, asking before overwriting.
  public static void doOptExtract(Activity activity,String arcName,String arcDir,String[] names,
                                  Intent options)
  {
    if (names.length==0)
    {
      Toast.makeText(activity,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    LibCmdData cmdData=new LibCmdData();
    cmdData.arcName=arcName;
    cmdData.arcPath=arcDir;
    cmdData.fileNames=names;
    if (options==null)
    {
      // No options screen was shown: extraction goes to the archive's folder, and the other fields
      // keep the defaults of LibCmdData.
      cmdData.destPath=PathF.removeNameFromPath(arcName.isEmpty() ? names[0]:arcName);
      cmdData.displayExtracted=true;
    }
    else
    {
      cmdData.destPath=options.getStringExtra("destpath");
      cmdData.overwriteMode=options.getIntExtra("overwrite",0);
      cmdData.keepBroken=options.getBooleanExtra("keepbroken",false);
      cmdData.noPath=options.getBooleanExtra("nopath",false);
      cmdData.arcToSubfolders=options.getBooleanExtra("arcsubfolders",false);
      // The extras come from btnok_clicked, which always sets them; the defaults here apply only
      // to an intent without them.
      cmdData.displayExtracted=options.getBooleanExtra("dispextr",true);
      // Null when the password field was left empty.
      cmdData.password=options.getCharArrayExtra("respsw");
    }
    Intent intent=new Intent(activity,BackgroundCommand.class);
    intent.putExtra("cmdoptype",2);
    intent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(intent,5);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.extract_options);
    setTitle(R.string.extropt_title);
    AutoCompleteTextView dest=(AutoCompleteTextView)findViewById(R.id.extr_dest);
    dest.append(getIntent().getStringExtra("destpath"));
    // The drop-down holds the same history list that btnok_clicked keeps up to date.
    dest.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,
      SystemF.prefStringsRead(SystemF.getSharedPref(),HISTORY_KEY)));
    // Own folders matter only when several archives are extracted.
    if (getIntent().getIntExtra("arccount",1)<2)
      findViewById(R.id.extr_subfolders).setEnabled(false);
  }

  public void btnok_clicked(View v)
  {
    // The trailing slash is removed so "/a/b/" and "/a/b" are stored as one history entry.
    String dest=PathF.removeEndSlash(((EditText)findViewById(R.id.extr_dest)).getText().toString());
    SharedPreferences sp=SystemF.getSharedPref();
    // History is kept unless the preference is off; when it is absent, it counts as on.
    if (sp.getBoolean("prefs_extr_folder_history",true))
    {
      ArrayList<String> history=SystemF.prefStringsRead(sp,HISTORY_KEY);
      // Removing the path before adding it at index 0 moves a repeated path to the top without a
      // duplicate. A seventeenth path then drops the oldest at index 16.
      history.remove(dest);
      history.add(0,dest);
      while (history.size()>HISTORY_SIZE)
        history.remove(HISTORY_SIZE);
      SharedPreferences.Editor editor=sp.edit();
      SystemF.prefStringsSave(editor,HISTORY_KEY,history);
      editor.apply();
    }
    int checkedId=((RadioGroup)findViewById(R.id.extr_overwrite)).getCheckedRadioButtonId();
    // The engine's overwrite modes: 'Y' replace, 'N' skip, 0 ask.
    int overwrite=checkedId==R.id.extr_ow_replace ? 'Y':checkedId==R.id.extr_ow_skip ? 'N':0;
    Intent intent=new Intent();
    intent.putExtra("destpath",dest);
    intent.putExtra("overwrite",overwrite);
    intent.putExtra("keepbroken",((CheckBox)findViewById(R.id.extr_keepbroken)).isChecked());
    intent.putExtra("nopath",((CheckBox)findViewById(R.id.extr_nopath)).isChecked());
    intent.putExtra("arcsubfolders",((CheckBox)findViewById(R.id.extr_subfolders)).isChecked());
    intent.putExtra("dispextr",((CheckBox)findViewById(R.id.extr_display)).isChecked());
    EditText psw=(EditText)findViewById(R.id.extr_password);
    // The password goes out as characters, never as a String; the field is cleared after.
    if (psw.length()>0)
    {
      char[] password=new char[psw.length()];
      psw.getText().getChars(0,password.length,password,0);
      intent.putExtra("respsw",password);
      psw.getText().clear();
    }
    setResult(RESULT_OK,intent);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void btnbrowse_clicked(View v)
  {
    Intent intent=new Intent(this,Browse.class);
    intent.putExtra("browseflonly",true);
    intent.putExtra("browsetitle",R.string.browse_title_find_dest_folder);
    // The destination may not exist yet, so browsing starts in its folder.
    String dest=((EditText)findViewById(R.id.extr_dest)).getText().toString();
    // An empty result means no parent folder, so browsing opens at "/".
    String src=PathF.removeNameFromPath(PathF.removeEndSlash(dest));
    intent.putExtra("browsesrc",src.isEmpty() ? "/":src);
    startActivityForResult(intent,3);
  }

  public void btnhelp_clicked(View v)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","extract_options.html");
    startActivity(intent);
  }

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // Only request 3, from Browse, is taken here; its "browseres" replaces the destination and the
    // cursor moves to the end.
    if (requestCode==3 && resultCode==RESULT_OK)
    {
      EditText dest=(EditText)findViewById(R.id.extr_dest);
      dest.setText(data.getStringExtra("browseres"));
      dest.setSelection(dest.length());
    }
  }
}
