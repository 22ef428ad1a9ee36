/*
 * Builds the general page of GetArcNameActivity from the activity's shared options: archive name,
 * format, compression level and switches. Changing the format updates the options, swaps a .rar or
 * .zip extension in the name and asks the activity to refresh the enabled state of all pages. The
 * password button opens GetPassword, and its result replaces the activity's stored password,
 * wiping the old characters first.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * The general page: name, format, method, password and the common switches.
 */
public class GetArcGeneralFragment extends Fragment
{
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    final GetArcNameActivity act=(GetArcNameActivity)getActivity();
    final View view=inflater.inflate(R.layout.getarc_general,container,false);
    // The name from the intent is set only on first creation; after recreation the typed name
    // stays.
    if (savedInstanceState==null)
      ((EditText)view.findViewById(R.id.edt_arcname)).setText(act.getIntent().getStringExtra("arcname"));
    setFromProfile(view,act.opt);
    setControlState(view,act.opt.arcFormat==0);
    // Set after the first state, when the other pages exist too.
    ((RadioGroup)view.findViewById(R.id.rg_format)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group,int checkedId)
      {
        // The ZIP button gives format 1; any other button gives RAR, with rar4 set only by the
        // RAR4 button.
        act.opt.arcFormat=checkedId==R.id.rad_zip ? 1:0;
        act.opt.rar4=checkedId==R.id.rad_rar4;
        setArcExt(view,act.opt.arcFormat);
        // The activity updates the enabled controls on the other pages too, as RAR4 and ZIP
        // disable some of them.
        act.setControlState();
      }
    });
    view.findViewById(R.id.btn_password).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent=new Intent(act,GetPassword.class);
        // Request code 1 is what onActivityResult checks for.
        intent.putExtra("cmdoptype",1);
        intent.putExtra("pswtype",Def.UIPASSWORD_TYPE.UIPASSWORD_GLOBAL.ordinal());
        intent.putExtra("arcname",((EditText)view.findViewById(R.id.edt_arcname)).getText().toString());
        intent.putExtra("fname","");
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent,1);
      }
    });
    return view;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && getActivity()!=null)
      ((GetArcNameActivity)getActivity()).setHelpTopic("arcopt_general.html");
  }

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    if (requestCode==1 && resultCode==Activity.RESULT_OK && data!=null)
    {
      GetArcNameActivity act=(GetArcNameActivity)getActivity();
      if (act.pswResult!=null) // To remove the previous password.
        Arrays.fill(act.pswResult,'\0');
      // Kept as a char array so it can be overwritten with zeros when replaced.
      act.pswResult=data.getCharArrayExtra("respsw");
      act.pswCode=data.getStringExtra("resstr");
    }
  }

  public static void setControlState(View topView,boolean rarFormat)
  {
    topView.findViewById(R.id.chb_solid).setEnabled(rarFormat);
  }

  public static void setFromProfile(View topView,GetArcNameActivity.ArchivingOptions opt)
  {
    // ZIP takes precedence; a RAR profile picks RAR4 or the plain format button by the rar4 flag.
    int format=opt.arcFormat==1 ? R.id.rad_zip:opt.rar4 ? R.id.rad_rar4:R.id.rad_no_format;
    ((RadioGroup)topView.findViewById(R.id.rg_format)).check(format);
    setArcExt(topView,opt.arcFormat);
    ((Spinner)topView.findViewById(R.id.spn_complevel)).setSelection(opt.compMethod);
    ((CheckBox)topView.findViewById(R.id.chb_delfiles)).setChecked(opt.delFiles);
    ((CheckBox)topView.findViewById(R.id.chb_solid)).setChecked(opt.solid);
    ((CheckBox)topView.findViewById(R.id.chb_testarc)).setChecked(opt.testArchived);
  }

  // A .rar or .zip name follows the format; other names stay as typed.
  private static void setArcExt(View topView,int arcFormat)
  {
    // For example "backup.rar" with ZIP becomes "backup.zip", while "backup.7z" is left as typed.
    EditText edit=(EditText)topView.findViewById(R.id.edt_arcname);
    String name=edit.getText().toString();
    String ext=PathF.getExt(name);
    if (ext.equalsIgnoreCase("rar") || ext.equalsIgnoreCase("zip"))
      edit.setText(PathF.setExt(name,arcFormat==1 ? "zip":"rar"));
  }
}
