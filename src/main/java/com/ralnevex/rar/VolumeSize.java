package com.ralnevex.rar;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Volume size: a number with a unit spinner, shared by the options page and AskCreateVolume.
 */
public class VolumeSize
{
  // Bytes in the units of R.array.addopt_volunits: B, KB, MB, GB.
  private static final long[] UNITS={1,1024,1024*1024,1024*1024*1024L};
  private static final int UNIT_MB=2;
  // Suggested sizes after the last used one: 10 MB, 100 MB, 700 MB, 1 GB, 4095 MB.
  private static final long[] SIZES={10*UNITS[UNIT_MB],100*UNITS[UNIT_MB],700*UNITS[UNIT_MB],UNITS[3],4095*UNITS[UNIT_MB]};
  private static final String PREF_LAST="VolSizeLast";

  // Suggestions for the size field; picking one sets both the number and the unit.
  public static void fillVolSizeList(Activity activity,final AutoCompleteTextView edit,final Spinner list)
  {
    final ArrayList<Long> sizes=new ArrayList<>();
    long last=SystemF.getSharedPref().getLong(PREF_LAST,0);
    if (last>0)
      sizes.add(last);
    for (long size : SIZES)
      if (size!=last)
        sizes.add(size);
    String[] units=activity.getResources().getStringArray(R.array.addopt_volunits);
    final ArrayList<String> items=new ArrayList<>();
    for (long size : sizes)
    {
      int unit=unitOf(size);
      items.add(size/UNITS[unit]+" "+units[unit]);
    }
    edit.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_dropdown_item_1line,items));
    edit.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent,View view,int position,long id)
      {
        // The position is in the filtered list, so the text finds the size.
        int index=items.indexOf(parent.getItemAtPosition(position));
        if (index>=0)
          setVolSizeValue(edit,list,sizes.get(index));
      }
    });
  }

  public static void fillVolItemList(Activity activity,Spinner list)
  {
    ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(activity,
        R.array.addopt_volunits,android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    list.setAdapter(adapter);
    list.setSelection(UNIT_MB);
  }

  // Size in bytes; 0 (no volumes) for an empty, invalid or non-positive number.
  public static long getVolSize(EditText edit,Spinner list)
  {
    try
    {
      double size=Double.parseDouble(edit.getText().toString().trim());
      return size>0 ? (long)(size*UNITS[list.getSelectedItemPosition()]):0;
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  // Shows the size in the largest unit that divides it; 0 clears the number.
  public static void setVolSizeValue(EditText edit,Spinner list,long size)
  {
    if (size<=0)
    {
      edit.setText("");
      return;
    }
    int unit=unitOf(size);
    edit.setText(String.valueOf(size/UNITS[unit]));
    list.setSelection(unit);
  }

  // Keeps the last size to suggest it first next time.
  public static void saveVolSize(long size)
  {
    if (size>0)
      SystemF.getSharedPref().edit().putLong(PREF_LAST,size).apply();
  }

  private static int unitOf(long size)
  {
    int unit=UNITS.length-1;
    while (unit>0 && size%UNITS[unit]!=0)
      unit--;
    return unit;
  }
}
