/*
 * Shows the file count, folder count, total size and checksums of the names passed in the
 * "selnames" extra. The work and results live in a retained TaskFragment, so they survive
 * recreation of this activity. showInfo starts it with request code 25, and doClose returns
 * RESULT_OK together with the path of a saved checksum list when there is one. Closing takes two
 * steps: the first back press, close button or outside touch asks the fragment to cancel, and a
 * second one finishes the activity.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class InfoFiles extends AppCompatActivity
{
  TaskFragment retainedFragment;
  /**
   * Counts close requests: the first lets the fragment cancel running work, and any later one
   * finishes directly.
   */
  int cancelCount;
  /**
   * Path of the last saved checksum list, kept across recreation through the instance state and
   * returned by doClose.
   */
  String savedName;

  // Calculate file content hashes (MD5, SHA), file count, content size and save
  // HashList.
  public static void showInfo(Activity activity,String[] selNames)
  {
    if (selNames.length == 0)
      Toast.makeText(activity,R.string.no_file_selected,Toast.LENGTH_SHORT).show();
    else
    {
      Intent infoFiles=new Intent(activity,InfoFiles.class);
      infoFiles.putExtra("selnames",selNames);
      activity.startActivityForResult(infoFiles,25);
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.info);

    getSupportActionBar().setDisplayShowHomeEnabled(false);

    if (savedInstanceState!=null)
      savedName=savedInstanceState.getString("savedName");

    String[] selNames=getIntent().getStringArrayExtra("selnames");

    EditText edit_selnames=(EditText) findViewById(R.id.edit_selnames);
    // For a single name the title and name field show it; for several names the field is hidden.
    if (selNames.length==1)
    {
      setTitle(PathF.pointToName(selNames[0]));
      edit_selnames.setText(selNames[0]);
    }
    else
      edit_selnames.setVisibility(View.GONE);

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the existing fragment is reused so its tasks and results carry on.
    // commitNow attaches a new one at once, so its onCreate disables the buttons and starts
    // InfoTask before this method returns.
    retainedFragment = (TaskFragment) fm.findFragmentByTag("InfoFragment");
    if (retainedFragment == null)
    {
      retainedFragment = new TaskFragment();
      Bundle args=new Bundle();
      args.putStringArray("selnames",selNames);
      retainedFragment.setArguments(args);
      fm.beginTransaction().add(retainedFragment, "InfoFragment").commitNow();
    }
  }


  @Override
  protected void onSaveInstanceState (Bundle outState) 
  {
    super.onSaveInstanceState(outState);
    outState.putString("savedName",savedName);
  }


  @Override
  public void onBackPressed()
  {
    // TaskFragment.cancel either stops running tasks or, when nothing runs, calls doClose itself.
    retainedFragment.cancel();
    if (++cancelCount>1)
      super.onBackPressed();
  }


  public void btnclose_clicked(View view)
  {
    retainedFragment.cancel();
    if (++cancelCount>1)
      finish();
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) 
  {
    boolean consumed=false;

    // Only the first outside touch cancels and is consumed; later ones go to the default handling.
    if (event.getAction()==MotionEvent.ACTION_OUTSIDE)
    {
      ++cancelCount;
      if (cancelCount==1)
      {
        retainedFragment.cancel();
        consumed=true;
      }
    }

    if (!consumed)
      consumed=super.onTouchEvent(event);

    return consumed;
  }


  /**
   * Called by TaskFragment.cancel when idle and by HashTask.onCancelled; the "fname" extra is
   * added only after a successful save.
   */
  void doClose()
  {
    Intent intent = new Intent();
    if (savedName!=null)
      intent.putExtra("fname",savedName);
    setResult(RESULT_OK, intent);
    finish();
  }


  public void btn_copy_names_clicked(View view)
  {
    String[] selNames=getIntent().getStringArrayExtra("selnames");
    // Names are joined with newlines, with none after the last.
    String names="";
    for (String name:selNames)
    {
      if (!names.isEmpty())
        names+="\n";
      names+=name;
    }
    SystemF.copyToClipboard(names);
    Toast.makeText(this,R.string.names_copied_to_clipboard,Toast.LENGTH_SHORT).show();
  }


  public void btnhelp_clicked(View view)
  {
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", "info_files.html");
    startActivity(intent);
  }


}
