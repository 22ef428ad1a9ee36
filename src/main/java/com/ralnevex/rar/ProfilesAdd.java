/*
 * Small dialog activity that asks for an archiving profile name and a "default" flag and returns
 * them to its caller as the "profname" and "profdef" result extras. Its static helpers keep
 * profiles in shared preferences: the sorted name list under "CProfNames", the default name under
 * "CProfDefault", and each ArchivingOptions field under a key "CP_" + name + "_" + field suffix.
 * saveProfile, LoadProfile and DeleteProfileData must use the same suffixes. FillProfileMenu
 * numbers menu items by their index in the sorted list, and LoadProfileById uses that index to
 * pick the profile.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ProfilesAdd extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate and setContentView so the theme applies to the inflated layout.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profiles_add);
    // Suggests existing names; choosing one makes saveProfile overwrite that profile's keys.
    fillAutocompleteList();
  }


  void fillAutocompleteList() {
    ArrayList prof_names=readProfNames(SystemF.getSharedPref());
    AutoCompleteTextView prof_name=(AutoCompleteTextView)findViewById(R.id.prof_name);
    ArrayAdapter at_adapter=new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, prof_names);
    prof_name.setAdapter(at_adapter);
  }


  public void btnok_clicked(View v) {
    Intent intent=new Intent();
    // Passed back unchanged, including an empty name.
    String prof_name=((EditText) findViewById(R.id.prof_name)).getText().toString();
    intent.putExtra("profname",prof_name);
    intent.putExtra("profdef",((CheckBox) findViewById(R.id.prof_def)).isChecked());
    setResult(RESULT_OK,intent);
    finish();
  }


  public void btncancel_clicked(View v) {
    setResult(RESULT_CANCELED);
    finish();
  }


  public void btnhelp_clicked(View v) {
    Intent intent=new Intent(this, Help.class);
    intent.putExtra("helptopic","profiles_add.html");
    startActivity(intent);
  }


  /**
   * Returns the raw list stored under "CProfNames"; saveProfile keeps it sorted.
   */
  public static ArrayList readProfNames(SharedPreferences sp) {
    return(SystemF.prefStringsRead(sp, "CProfNames"));
  }


  public static void saveProfNames(SharedPreferences.Editor ed, ArrayList names) {
    SystemF.prefStringsSave(ed, "CProfNames", names);
  }


  public static void saveProfile(String prof_name, boolean is_default, GetArcNameActivity.ArchivingOptions arcopt) {
    SharedPreferences sp=SystemF.getSharedPref();

    ArrayList prof_names=ProfilesAdd.readProfNames(sp);

    // remove returns true while an equal name is still present, so the empty loop deletes every
    // copy before the name is added once. Example: ["b","a"] saving "a" gives ["b"], then
    // ["b","a"], then ["a","b"] after sorting.
    while (prof_names.remove(prof_name)) {
    } // Removing duplicates if exist.
    prof_names.add(prof_name);
    // Natural String order, so case matters; menu ids and LoadProfileById indexes follow this
    // order.
    Collections.sort(prof_names);

    SharedPreferences.Editor ed=sp.edit();
    // A false flag leaves any earlier default unchanged.
    if (is_default)
      ed.putString("CProfDefault", prof_name);
    ProfilesAdd.saveProfNames(ed, prof_names);

    // Every field is written under the "CP_<name>_" prefix; an empty name produces keys such as
    // "CP__Format", which loadDefaultProfile falls back to.
    ed.putInt("CP_"+prof_name+"_Format", arcopt.arcFormat);
    ed.putBoolean("CP_"+prof_name+"_RAR4", arcopt.rar4);
    ed.putBoolean("CP_"+prof_name+"_DelFiles", arcopt.delFiles);
    ed.putBoolean("CP_"+prof_name+"_Solid", arcopt.solid);
    ed.putInt("CP_"+prof_name+"_Method", arcopt.compMethod);
    ed.putInt("CP_"+prof_name+"_DictSize", arcopt.dictSize);
    ed.putInt("CP_"+prof_name+"_RecSize", arcopt.recoverySize);
    ed.putLong("CP_"+prof_name+"_VolSize", arcopt.volSize);
    ed.putBoolean("CP_"+prof_name+"_VolPause", arcopt.volPause);
    ed.putInt("CP_"+prof_name+"_RecVolNum", arcopt.recVolNum);
    ed.putBoolean("CP_"+prof_name+"_TestArc", arcopt.testArchived);
    ed.putBoolean("CP_"+prof_name+"_SepArc", arcopt.separateArc);
    ed.putBoolean("CP_"+prof_name+"_Blake2", arcopt.blake2);
    ed.putBoolean("CP_"+prof_name+"_ShowTime", arcopt.showTime);
    ed.putBoolean("CP_"+prof_name+"_GenName", arcopt.genArcName);
    ed.putString("CP_"+prof_name+"_ArcMask", arcopt.arcNameMask);

    ed.apply();
  }


  /**
   * Fields whose keys are missing get fixed defaults, so an unknown profile name still yields a
   * full set of options.
   */
  public static void LoadProfile(SharedPreferences sp, String prof_name, GetArcNameActivity.ArchivingOptions arcopt) {

    arcopt.arcFormat=sp.getInt("CP_"+prof_name+"_Format", 0);
    arcopt.rar4=sp.getBoolean("CP_"+prof_name+"_RAR4", false);
    arcopt.delFiles=sp.getBoolean("CP_"+prof_name+"_DelFiles", false);
    arcopt.solid=sp.getBoolean("CP_"+prof_name+"_Solid", false);
    arcopt.compMethod=sp.getInt("CP_"+prof_name+"_Method", 3);
    arcopt.dictSize=sp.getInt("CP_"+prof_name+"_DictSize", 0);
    arcopt.recoverySize=sp.getInt("CP_"+prof_name+"_RecSize", 0);
    arcopt.volSize=sp.getLong("CP_"+prof_name+"_VolSize", 0);
    arcopt.volPause=sp.getBoolean("CP_"+prof_name+"_VolPause", false);
    arcopt.recVolNum=sp.getInt("CP_"+prof_name+"_RecVolNum", 0);
    arcopt.testArchived=sp.getBoolean("CP_"+prof_name+"_TestArc", false);
    arcopt.separateArc=sp.getBoolean("CP_"+prof_name+"_SepArc", false);
    arcopt.blake2=sp.getBoolean("CP_"+prof_name+"_Blake2", false);
    arcopt.showTime=sp.getBoolean("CP_"+prof_name+"_ShowTime", false);
    arcopt.genArcName=sp.getBoolean("CP_"+prof_name+"_GenName", false);
    arcopt.arcNameMask=sp.getString("CP_"+prof_name+"_ArcMask", "yyyymmddhhmmss");
  }


  /**
   * Only queues removals on the editor; the caller must apply it and also remove the name from
   * "CProfNames".
   */
  public static void DeleteProfileData(SharedPreferences.Editor ed, String name) {
    ed.remove("CP_"+name+"_Format");
    ed.remove("CP_"+name+"_RAR4");
    ed.remove("CP_"+name+"_DelFiles");
    ed.remove("CP_"+name+"_Solid");
    ed.remove("CP_"+name+"_Method");
    ed.remove("CP_"+name+"_DictSize");
    ed.remove("CP_"+name+"_Recovery");
    ed.remove("CP_"+name+"_RecSize");
    ed.remove("CP_"+name+"_VolSize");
    ed.remove("CP_"+name+"_VolPause");
    ed.remove("CP_"+name+"_RecVolNum");
    ed.remove("CP_"+name+"_TestArc");
    ed.remove("CP_"+name+"_SepArc");
    ed.remove("CP_"+name+"_Blake2");
    ed.remove("CP_"+name+"_ShowTime");
    ed.remove("CP_"+name+"_GenName");
    ed.remove("CP_"+name+"_ArcMask");
  }


  public static void loadDefaultProfile(GetArcNameActivity.ArchivingOptions arcopt) {
    SharedPreferences sp=SystemF.getSharedPref();
    ArrayList prof_names=ProfilesAdd.readProfNames(sp);
    // The default is used only if it is still in the name list; otherwise the empty-name options
    // load.
    String prof_default=sp.getString("CProfDefault","");
    boolean loaded=false;
    Iterator it=prof_names.iterator();
    while(it.hasNext()) {
      String name=(String)it.next();
      if (name.equals(prof_default)) {
        ProfilesAdd.LoadProfile(sp, name, arcopt);
        loaded=true;
        break;
      }
    }


    if (!loaded) // Default profile not found, load options stored under the empty name.
      ProfilesAdd.LoadProfile(sp, "", arcopt);
  }

  
  /**
   * id is a zero-based index into the sorted name list, the same numbering FillProfileMenu gives
   * its items. Example: names ["Backup","Fast"] and id 1 loads "Fast"; id 2 falls through to the
   * empty-name options.
   */
  public static void LoadProfileById(int id, GetArcNameActivity.ArchivingOptions arcopt) {
    SharedPreferences sp=SystemF.getSharedPref();
    ArrayList prof_names=ProfilesAdd.readProfNames(sp);
    Iterator it=prof_names.iterator();
    int curidx=0;
    while(it.hasNext()) {
      String name=(String)it.next();
      // The post-increment compares the current index before advancing it.
      if (curidx++==id) {
        LoadProfile(sp, name, arcopt);
        return;
      }
    }
    LoadProfile(sp, "", arcopt);
  }


  /**
   * Adds one item per profile in group 0, with item ids 0, 1, 2 and so on in list order.
   */
  public static void FillProfileMenu(Menu menu) {
    SharedPreferences sp=SystemF.getSharedPref();
    ArrayList prof_names=readProfNames(sp);
    String prof_default=sp.getString("CProfDefault","");
    int idx=0;
    for (String name:(ArrayList<String>)prof_names) {
      // A filled circle marks the default profile and an empty circle marks the rest, joined to
      // the name by a tab.
      String bullet=name.equals(prof_default) ? "\u25CF" : "\u25CB";
      menu.add(0, idx++, 0, bullet+"\t"+name);
    }
  }
}
