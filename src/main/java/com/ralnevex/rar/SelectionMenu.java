/*
 * A dialog that returns the typed mask in "resstr" and whether to select in "maskselect".
 * maskSelect turns a mask into a regular expression and sets the selection of every matching
 * non-dummy row, then refreshes the adapter and the status line.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Pattern;

// Asks for a mask such as *.txt and whether to select or unselect the matching rows.
public class SelectionMenu extends AppCompatActivity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.selection_menu);
    setTitle(R.string.list_select_mask);
  }

  private void done(boolean select)
  {
    String mask=((EditText)findViewById(R.id.sel_mask)).getText().toString().trim();
    // An empty mask keeps the dialog open.
    if (mask.isEmpty())
      return;
    Intent intent=new Intent();
    intent.putExtra("resstr", mask);
    intent.putExtra("maskselect", select);
    setResult(RESULT_OK, intent);
    finish();
  }

  public void btnselect_clicked(View v)
  {
    done(true);
  }

  public void btnunselect_clicked(View v)
  {
    done(false);
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  // Selects or unselects the rows whose names match the mask; '*' and '?' are wildcards, case
  // is ignored.
  public static void maskSelect(FileListViewer list, String mask, boolean select)
  {
    StringBuilder re=new StringBuilder();
    // The split cuts before and after each '*' and '?' but keeps them, so "a*.t?t" gives "a", "*",
    // ".t", "?", "t". The other parts are quoted, which makes dots literal.
    for (String part : mask.split("((?<=[*?])|(?=[*?]))"))
      re.append(part.equals("*") ? ".*":part.equals("?") ? ".":Pattern.quote(part));
    Pattern p=Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
    // matches requires the whole name to fit the mask, so "*.txt" does not match "a.txt.bak".
    for (ListItem li : list.fileList)
      if (!li.isDummy() && p.matcher(li.name).matches())
        li.selected=select;
    ((FileListAdapter)list.listView.getAdapter()).notifyDataSetChanged();
    // The status line then shows the new selected count.
    list.status.setSelected();
  }
}
