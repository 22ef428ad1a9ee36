/*
 * Lists the archiving profile names read from preferences as single-choice rows. Delete removes
 * the checked profile's data and name, and clears "CProfDefault" when that profile was the
 * default. Default stores the checked name there. After each change fillList reloads everything
 * from preferences.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Removes archiving profiles or makes one the default.
 */
public class ProfilesOrganize extends AppCompatActivity
{
  /**
   * Same order as the rows, so a checked row position indexes this list directly.
   */
  private ArrayList<String> names;
  private ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profiles_organize);
    listView=(ListView)findViewById(R.id.prof_list);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    fillList();
  }

  // Marks the default profile as the profiles menu does.
  private void fillList()
  {
    SharedPreferences sp=SystemF.getSharedPref();
    names=ProfilesAdd.readProfNames(sp);
    String def=sp.getString("CProfDefault","");
    ArrayList<String> items=new ArrayList<>();
    for (String name : names)
      items.add((name.equals(def) ? "\u25CF":"\u25CB")+"\t"+name);
    listView.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_single_choice,items));
    // Clearing the choice keeps a row from staying checked at a shifted position after a delete.
    listView.clearChoices();
  }

  // Null when nothing is checked.
  private String checkedName()
  {
    int pos=listView.getCheckedItemPosition();
    // getCheckedItemPosition gives -1 when no row is checked, and the size check guards against a
    // stale position.
    return pos>=0 && pos<names.size() ? names.get(pos):null;
  }

  public void btndelete_clicked(View v)
  {
    String name=checkedName();
    if (name==null)
      return;
    SharedPreferences sp=SystemF.getSharedPref();
    SharedPreferences.Editor ed=sp.edit();
    // The profile data, the new name list and the default removal go through one editor and are
    // applied together.
    ProfilesAdd.DeleteProfileData(ed,name);
    names.remove(name);
    ProfilesAdd.saveProfNames(ed,names);
    // The default is still read from the old preferences, since apply has not run yet.
    if (name.equals(sp.getString("CProfDefault","")))
      ed.remove("CProfDefault");
    ed.apply();
    fillList();
  }

  public void btndefault_clicked(View v)
  {
    String name=checkedName();
    if (name==null)
      return;
    SystemF.getSharedPref().edit().putString("CProfDefault",name).apply();
    fillList();
  }

  public void btnclose_clicked(View v)
  {
    finish();
  }

  public void btnhelp_clicked(View v)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","profiles_organize.html");
    startActivity(intent);
  }
}
