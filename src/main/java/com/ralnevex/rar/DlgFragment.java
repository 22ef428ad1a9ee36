/*
 * Shows a message or yes/no question as a DialogFragment and reports the answer. infoMsg and
 * askYesNo store the title, text, type and button choice in the fragment's arguments.
 * onCreateDialog builds the dialog from those arguments alone, so a recreated fragment shows the
 * same dialog. Button presses and cancellation both go through report, which passes the stored
 * type back to the activity.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

// Message and yes/no dialogs. The pressed button reaches the activity when it is a DlgCallback;
// closing the dialog with Back counts as BUTTON_NEGATIVE.
public class DlgFragment extends DialogFragment implements DialogInterface.OnClickListener
{
  public interface DlgCallback
  {
    /**
     * type is the number the caller gave, so one activity can tell its questions apart; which is a
     * DialogInterface button constant.
     */
    void onDlgClick(int type,int which);
  }

  public static void infoMsg(Activity activity,int titleRes,String text,int type)
  {
    show(activity,titleRes,text,type,false);
  }


  public static void askYesNo(Activity activity,int titleRes,String text,int type)
  {
    show(activity,titleRes,text,type,true);
  }


  private static void show(Activity activity,int titleRes,String text,int type,boolean yesNo)
  {
    Bundle args=new Bundle();
    args.putInt("title",titleRes);
    args.putString("text",text);
    args.putInt("type",type);
    args.putBoolean("yesno",yesNo);
    DlgFragment dlg=new DlgFragment();
    dlg.setArguments(args);
    // State loss is allowed, since messages may come while the activity is being paused.
    activity.getFragmentManager().beginTransaction().add(dlg,"dlg"+type).commitAllowingStateLoss();
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Bundle args=getArguments();
    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
        .setTitle(args.getInt("title"))
        .setMessage(args.getString("text"));
    if (args.getBoolean("yesno"))
      builder.setPositiveButton(android.R.string.yes,this).setNegativeButton(android.R.string.no,this);
    else
      builder.setPositiveButton(android.R.string.ok,this);
    return builder.create();
  }


  @Override
  public void onClick(DialogInterface dialog,int which)
  {
    report(which);
  }


  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    report(DialogInterface.BUTTON_NEGATIVE);
  }


  private void report(int which)
  {
    Activity activity=getActivity();
    // A detached fragment has no activity; instanceof is false for null, so nothing is reported
    // then.
    if (activity instanceof DlgCallback)
      ((DlgCallback)activity).onDlgClick(getArguments().getInt("type"),which);
  }
}
