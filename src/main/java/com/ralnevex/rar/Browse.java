/*
 * Shows one folder at a time and lets the user walk the tree until OK returns a choice. onCreate
 * reads the options from the intent, picks the start folder and calls showDir. showDir refills the
 * list adapter from curDir, which is the state every other method builds on. A tapped row goes
 * through itemClicked, which either opens another folder or copies a file name into the name
 * field. btnok_clicked joins curDir and that name into the result. curDir is saved in the instance
 * state, so a recreated screen reopens the same folder.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Picks a folder ("browseflonly") or a file, starting in "browsesrc". Files are listed only when
 * their names end with one of "browseflt". A tapped file name goes into the name field, which
 * "browsesavefile" fills with "fname". OK answers the full path in "browseres".
 */
public class Browse extends AppCompatActivity
{
  private boolean folderOnly;
  /**
   * Null shows every file; otherwise matches keeps only names ending in one of these strings.
   */
  private String[] filter;
  /**
   * Absolute path of the listed folder, without a trailing slash except for the root "/"; the ".."
   * step, folder joins and the OK result all start from it.
   */
  private String curDir;
  private ArrayAdapter<String> adapter;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browse);

    Intent intent=getIntent();
    folderOnly=intent.getBooleanExtra("browseflonly",false);
    filter=intent.getStringArrayExtra("browseflt");
    int title=intent.getIntExtra("browsetitle",0);
    if (title!=0)
      setTitle(title);

    EditText nameEdit=(EditText)findViewById(R.id.browse_name);
    nameEdit.setVisibility(folderOnly ? View.GONE:View.VISIBLE);
    // Only on first creation, so a recreated screen does not reset the field to the intent's name.
    if (savedInstanceState==null && intent.getBooleanExtra("browsesavefile",false))
    {
      String fname=intent.getStringExtra("fname");
      nameEdit.setText(fname==null ? "":fname);
    }

    adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
    ListView list=(ListView)findViewById(R.id.browse_list);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView parent,View view,int position,long id)
      {
        itemClicked(adapter.getItem(position));
      }
    });

    // After recreation the saved folder wins over the requested start. A start of
    // "/sdcard/dl/a.rar" that is a file walks up to "/sdcard/dl"; a path with no existing ancestor
    // falls back to the storage root.
    String src=savedInstanceState!=null ? savedInstanceState.getString("browsecur"):intent.getStringExtra("browsesrc");
    // Starts in the nearest existing folder, or in the storage root.
    File dir=src==null || src.isEmpty() ? null:new File(src);
    while (dir!=null && !dir.isDirectory())
      dir=dir.getParentFile();
    showDir(dir!=null ? dir.getAbsolutePath():Environment.getExternalStorageDirectory().getAbsolutePath());
  }


  @Override
  protected void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    state.putString("browsecur",curDir);
  }


  // Folders first, shown with a trailing '/', then matching files; ".." above them.
  private void showDir(String dir)
  {
    curDir=dir;
    ((TextView)findViewById(R.id.browse_path)).setText(dir);
    ArrayList<String> dirs=new ArrayList<String>(),files=new ArrayList<String>();
    // listFiles gives null for an unreadable folder, which then lists only "..".
    File[] items=new File(dir).listFiles();
    if (items!=null)
      for (File f:items)
        if (f.isDirectory())
          dirs.add(f.getName()+"/");
        else
          if (!folderOnly && matches(f.getName()))
            files.add(f.getName());
    Collections.sort(dirs,String.CASE_INSENSITIVE_ORDER);
    Collections.sort(files,String.CASE_INSENSITIVE_ORDER);
    adapter.clear();
    // The root has no parent, so it gets no ".." row.
    if (!dir.equals("/"))
      adapter.add("..");
    adapter.addAll(dirs);
    adapter.addAll(files);
  }


  private boolean matches(String name)
  {
    if (filter==null)
      return true;
    // Both sides are lowercased with a fixed locale, so the comparison does not depend on the
    // device's language: "Doc.RAR" matches ".rar".
    String lname=name.toLowerCase(Locale.US);
    for (String ext:filter)
      if (lname.endsWith(ext.toLowerCase(Locale.US)))
        return true;
    return false;
  }


  private void itemClicked(String item)
  {
    // Folder rows carry a trailing '/', which is cut before joining: curDir "/sdcard" and row
    // "Music/" open "/sdcard/Music".
    if (item.equals(".."))
      showDir(PathF.removeNameFromPath(curDir));
    else
      if (item.endsWith("/"))
        showDir(PathF.addEndSlash(curDir)+PathF.removeEndSlash(item));
      else
        ((EditText)findViewById(R.id.browse_name)).setText(item);
  }


  public void btnok_clicked(View v)
  {
    // Folder-only mode answers the listed folder itself and ignores the name field.
    String res=curDir;
    if (!folderOnly)
    {
      String name=((EditText)findViewById(R.id.browse_name)).getText().toString().trim();
      // An empty name keeps the screen open with a notice.
      if (name.isEmpty())
      {
        Toast.makeText(this,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
        return;
      }
      // A typed full path is used as it stands; a bare name joins the listed folder, so "/sdcard"
      // and "a.rar" give "/sdcard/a.rar".
      res=PathF.isFullPath(name) ? name:PathF.addEndSlash(curDir)+name;
    }
    Intent result=new Intent();
    result.putExtra("browseres",res);
    setResult(RESULT_OK,result);
    finish();
  }


  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }
}
