/*
 * Turns the ListItem list of a FileListBase into rows of icon, name, size and date. The list
 * object is the same one FileListBase holds, so its changes show after notifyDataSetChanged. A tap
 * on a row's icon flips that item's selected flag and updates the owning list's status.
 */
package com.ralnevex.rar;

import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

// Rows of the file list: icon, name, size and date; selected rows are tinted.
public class FileListAdapter extends BaseAdapter
{
  /**
   * ARGB value whose alpha of 0x55 keeps the row text readable under the tint.
   */
  private static final int SELECTED_COLOR=0x553F8FD0;

  FileListBase base;
  ArrayList<ListItem> list;

  FileListAdapter(FileListBase base, ArrayList<ListItem> list)
  {
    this.base=base;
    this.list=list;
  }

  public int getCount()
  {
    return list.size();
  }

  public Object getItem(int position)
  {
    return list.get(position);
  }

  public long getItemId(int position)
  {
    // The position serves as the id; items have no other stable key.
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A recycled row view is reused as is; only a missing one is inflated.
    if (convertView==null)
      convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_row, parent, false);
    final ListItem li=list.get(position);
    // The background is set in both cases because a recycled view may still carry another row's
    // tint.
    convertView.setBackgroundColor(li.selected ? SELECTED_COLOR:0);

    ImageView icon=(ImageView)convertView.findViewById(R.id.row_icon);
    // The icon is set on every bind; GetIcon clears the view's pending thumbnail first.
    GetIcon.getInstance().setIcon(icon, base, li);
    // A tap on the icon selects or unselects the row instead of opening it.
    icon.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Dummy rows cannot be selected.
        if (li.isDummy())
          return;
        li.selected=!li.selected;
        notifyDataSetChanged();
        base.status.setSelected();
      }
    });

    ((TextView)convertView.findViewById(R.id.row_name)).setText(li.name);
    TextView size=(TextView)convertView.findViewById(R.id.row_size);
    TextView date=(TextView)convertView.findViewById(R.id.row_date);
    // Dummy rows show no size or date; fields are cleared because the view may be recycled.
    if (li.isDummy())
    {
      size.setText("");
      date.setText("");
    }
    else
    {
      // Folders show no size. File.lastModified gives 0 when the time cannot be read, and that
      // case shows an empty date.
      size.setText(li.dir ? "":Formatter.formatFileSize(parent.getContext(), li.size));
      Date d=new Date(li.mtime);
      date.setText(li.mtime==0 ? "":DateFormat.getDateFormat(parent.getContext()).format(d)+" "+
        DateFormat.getTimeFormat(parent.getContext()).format(d));
    }
    return convertView;
  }
}
