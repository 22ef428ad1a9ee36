/*
 * Shows each favorite as a checkable row of name and path, and deletes the checked rows by
 * rewriting both favorite lists through FavoritesAdd's helpers. After each deletion the rows are
 * rebuilt from the saved preferences, so the screen matches what is stored.
 */
package com.ralnevex.rar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// Lists the favorites; the checked ones are removed.
public class FavoritesOrganize extends AppCompatActivity
{
  private ListView listView;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fav_organize);
    setTitle(R.string.strFavoritesOrganize);
    listView=(ListView)findViewById(R.id.fav_list);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    fill();
  }

  private void fill()
  {
    ArrayList<String> names=FavoritesAdd.getFavList(false), paths=FavoritesAdd.getFavPaths();
    ArrayList<String> rows=new ArrayList<>();
    // Rows stop at the shorter list, so lists of unequal length cannot cause an index error.
    for (int I=0;I<names.size() && I<paths.size();I++)
      rows.add(names.get(I)+"\n"+paths.get(I));
    // Old checked positions are cleared so they do not stay on rows that moved up after a
    // deletion.
    listView.clearChoices();
    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
  }

  public void btndelete_clicked(View v)
  {
    ArrayList<String> names=FavoritesAdd.getFavList(false), paths=FavoritesAdd.getFavPaths();
    SparseBooleanArray checked=listView.getCheckedItemPositions();
    // Removing from the end keeps the lower indexes valid; with rows 1 and 3 of five checked, row
    // 3 goes first and row 1 still points at the same favorite.
    for (int I=names.size()-1;I>=0;I--)
      if (checked.get(I) && I<paths.size())
      {
        names.remove(I);
        paths.remove(I);
      }
    FavoritesAdd.saveFavList(names, paths);
    fill();
  }

  public void btnok_clicked(View v)
  {
    setResult(RESULT_OK);
    finish();
  }
}
