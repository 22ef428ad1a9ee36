package com.ralnevex.rar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists each HashItem by its name relative to parentDir, with its hash shown blank until computed.
 */
class HashListAdapter extends ArrayAdapter 
{
  final TaskFragment fragment;
  private Context context;
  private int parentDirLength;
  private List objects;   
      
  public HashListAdapter(TaskFragment target, Context context, List objects, String parentDir) 
  {
    super(context, R.layout.hash_list_item, objects);
    fragment=target;
    this.context = context;
    this.objects = objects;
    // The +1 also skips the separator. For example, parentDir "/sdcard" gives 8, so "/sdcard/a.txt"
    // is shown as "a.txt".
    parentDirLength=parentDir.length()+1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  { 
    HashItem hashItem = (HashItem) objects.get(position);

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
    View row = inflater.inflate(R.layout.hash_list_item, parent, false);
    TextView nameView=(TextView) row.findViewById(R.id.text_hash_name);
    int name_length=hashItem.name.length();
    // min keeps the substring in range for names shorter than the prefix.
    nameView.setText(hashItem.name.substring(Math.min(name_length,parentDirLength)));
    TextView hashView=(TextView) row.findViewById(R.id.text_hash_value);
    hashView.setText(hashItem.hash==null ? "" : hashItem.hash);

    return row;
  }
}
