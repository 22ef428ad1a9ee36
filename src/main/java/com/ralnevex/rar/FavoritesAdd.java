package com.ralnevex.rar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

// Names the folder in "favpath" as a favorite; keeps the favorites' names and paths.
public class FavoritesAdd extends AppCompatActivity
{
  private String path;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fav_add);
    setTitle(R.string.strFavoritesAdd);
    path=getIntent().getStringExtra("favpath");
    ((TextView)findViewById(R.id.fav_path)).setText(path);
    // Only on first creation does the name field get the folder's last name, or "/" for the root;
    // a recreated activity keeps what was typed instead of getting the name appended a second
    // time.
    if (savedInstanceState==null)
      ((EditText)findViewById(R.id.fav_name)).append(path.equals("/") ? path:PathF.pointToName(path));
  }

  // A favorite of the same path is replaced.
  public void btnok_clicked(View v)
  {
    String name=((EditText)findViewById(R.id.fav_name)).getText().toString().trim();
    // A blank name saves nothing and leaves the activity open.
    if (name.isEmpty())
      return;
    ArrayList<String> names=getFavList(false), paths=getFavPaths();
    // Both lists share positions, so the name at the found index goes with it; an existing
    // favorite thus moves to the end under the new name.
    int i=paths.indexOf(path);
    if (i>=0)
    {
      names.remove(i);
      paths.remove(i);
    }
    names.add(name);
    paths.add(path);
    saveFavList(names, paths);
    setResult(RESULT_OK);
    finish();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  // An empty list gets the storage root.
  public static void initFavList()
  {
    // Does nothing once any path is stored, so favorites the user has made are never replaced.
    if (!getFavPaths().isEmpty())
      return;
    ArrayList<String> names=new ArrayList<>(), paths=new ArrayList<>();
    names.add(StrF.st(R.string.list_storage_root));
    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
    saveFavList(names, paths);
  }

  // Names as the navigation panel shows them, as HTML.
  public static ArrayList getFavNames()
  {
    return getFavList(true);
  }

  /**
   * Each call reads a fresh list from the preferences; with html set, names are escaped for
   * display, for example "A&B" becomes "A&amp;B". The unescaped form is the one that gets saved.
   */
  static ArrayList<String> getFavList(boolean html)
  {
    ArrayList<String> names=SystemF.prefStringsRead(SystemF.getSharedPref(), "FavNames");
    if (html)
      for (int I=0;I<names.size();I++)
        names.set(I, TextUtils.htmlEncode(names.get(I)));
    return names;
  }

  static ArrayList<String> getFavPaths()
  {
    return SystemF.prefStringsRead(SystemF.getSharedPref(), "FavPaths");
  }

  static void saveFavList(ArrayList<String> names, ArrayList<String> paths)
  {
    // Both keys go through one editor and one apply, so names and paths are written together.
    SharedPreferences.Editor ed=SystemF.getSharedPref().edit();
    SystemF.prefStringsSave(ed, "FavNames", names);
    SystemF.prefStringsSave(ed, "FavPaths", paths);
    ed.apply();
  }
}
