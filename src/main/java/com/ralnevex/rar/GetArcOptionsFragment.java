/*
 * Builds the packing options page of GetArcNameActivity: a dictionary size spinner built from the
 * options' size range, the BLAKE2 switch and the archive name mask. setFromProfile maps a stored
 * size in bytes to the nearest spinner item at or above it, and setControlState enables the
 * controls by format.
 */
package com.ralnevex.rar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * The packing options page: dictionary, BLAKE2 checksums and the archive name mask.
 */
public class GetArcOptionsFragment extends Fragment
{
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    GetArcNameActivity act=(GetArcNameActivity)getActivity();
    View view=inflater.inflate(R.layout.getarc_options,container,false);
    // Item n is minDictMB<<n MB, as getArchivingOptions reads it.
    ArrayList<String> sizes=new ArrayList<>();
    // Sizes double from the minimum while not above the maximum, e.g. 1 to 8 MB gives 1, 2, 4 and
    // 8.
    for (int mb=act.opt.dictRange.minDictMB;mb<=act.opt.dictRange.maxDictMB;mb<<=1)
      sizes.add(String.format(getString(R.string.addopt_dict_mb),mb));
    ArrayAdapter<String> adapter=new ArrayAdapter<>(act,android.R.layout.simple_spinner_item,sizes);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ((Spinner)view.findViewById(R.id.spn_dictsize)).setAdapter(adapter);
    setFromProfile(view,act.opt);
    setControlState(view,act.opt.arcFormat==0,act.opt.rar4);
    return view;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && getActivity()!=null)
      ((GetArcNameActivity)getActivity()).setHelpTopic("arcopt_options.html");
  }

  // The dictionary size is for RAR; BLAKE2 checksums for RAR5 only.
  public static void setControlState(View topView,boolean rarFormat,boolean rar4)
  {
    topView.findViewById(R.id.spn_dictsize).setEnabled(rarFormat);
    topView.findViewById(R.id.chb_blake2).setEnabled(rarFormat && !rar4);
  }

  public static void setFromProfile(View topView,GetArcNameActivity.ArchivingOptions opt)
  {
    GetArcNameActivity.ArchivingOptions.DictRange range=opt.dictRange;
    // 0 (not set) selects the default size.
    int mb=opt.dictSize>0 ? opt.dictSize/(1024*1024):range.defaultDictSizeMB;
    int sel=0;
    // Stops at the first item not below mb, or at the maximum: with sizes 1 to 64 MB, 20 selects
    // item 5 (32 MB) and 100 selects item 6 (64 MB).
    while ((range.minDictMB<<sel)<mb && (range.minDictMB<<sel)<range.maxDictMB)
      sel++;
    ((Spinner)topView.findViewById(R.id.spn_dictsize)).setSelection(sel);
    ((CheckBox)topView.findViewById(R.id.chb_blake2)).setChecked(opt.blake2);
    ((CheckBox)topView.findViewById(R.id.chb_gen_archive_name)).setChecked(opt.genArcName);
    ((EditText)topView.findViewById(R.id.edt_arcname_mask)).setText(opt.arcNameMask);
  }
}
