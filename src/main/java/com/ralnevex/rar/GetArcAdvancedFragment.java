/*
 * Builds the advanced page of GetArcNameActivity from the options object the activity holds, with
 * volume size suggestions and units filled by VolumeSize. The static setFromProfile and
 * setControlState work on any view holding this page, so options and the RAR-only state of the
 * recovery fields can be applied again after the options change.
 */
package com.ralnevex.rar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The advanced page: volumes, recovery data, separate archives and the time report.
 */
public class GetArcAdvancedFragment extends Fragment
{
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    // The options belong to the activity and are shared by all its pages.
    GetArcNameActivity act=(GetArcNameActivity)getActivity();
    View view=inflater.inflate(R.layout.getarc_advanced,container,false);
    AutoCompleteTextView volSize=(AutoCompleteTextView)view.findViewById(R.id.edt_volsize);
    Spinner volUnit=(Spinner)view.findViewById(R.id.spn_volunit);
    VolumeSize.fillVolSizeList(act,volSize,volUnit);
    VolumeSize.fillVolItemList(act,volUnit);
    setFromProfile(view,act.opt);
    // Format 0 is RAR; the general page sets 1 for ZIP.
    setControlState(view,act.opt.arcFormat==0);
    return view;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    // getActivity is null while the fragment is detached; the visible page picks the help topic.
    if (isVisibleToUser && getActivity()!=null)
      ((GetArcNameActivity)getActivity()).setHelpTopic("arcopt_advanced.html");
  }

  // Recovery record and recovery volumes exist in RAR only.
  public static void setControlState(View topView,boolean rarFormat)
  {
    topView.findViewById(R.id.edt_recovery_size).setEnabled(rarFormat);
    topView.findViewById(R.id.edt_recvolnum).setEnabled(rarFormat);
  }

  public static void setFromProfile(View topView,GetArcNameActivity.ArchivingOptions opt)
  {
    // The volume size is split between the size field and the unit spinner.
    VolumeSize.setVolSizeValue((EditText)topView.findViewById(R.id.edt_volsize),
        (Spinner)topView.findViewById(R.id.spn_volunit),opt.volSize);
    ((CheckBox)topView.findViewById(R.id.chb_vol_pause)).setChecked(opt.volPause);
    // 0 shows as an empty field.
    ((EditText)topView.findViewById(R.id.edt_recovery_size)).setText(opt.recoverySize==0 ? "":String.valueOf(opt.recoverySize));
    ((EditText)topView.findViewById(R.id.edt_recvolnum)).setText(opt.recVolNum==0 ? "":String.valueOf(opt.recVolNum));
    ((CheckBox)topView.findViewById(R.id.chb_separate_arc)).setChecked(opt.separateArc);
    ((CheckBox)topView.findViewById(R.id.chb_showtime)).setChecked(opt.showTime);
  }
}
