/*
 * Headless retained fragment that owns the state and background work of InfoFiles: selected names,
 * counts, total size, the HashItem list and its adapter. onAttach stores the host, onCreate
 * disables the buttons and starts InfoTask, and onCreateView wires the buttons and reattaches the
 * adapter after recreation. onDetach clears the host so tasks skip UI updates. Hash buttons start
 * HashTask, the save button opens Browse and writes the list in onActivityResult, and the copy
 * button puts the list on the clipboard.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class TaskFragment extends Fragment implements View.OnClickListener
{
  InfoFiles hostActivity;
  String[] selNames;
  long fileCount, folderCount, totalSize;
  ArrayList hashItems;
  HashListAdapter listAdapter;
  private InfoTask infoTask;
  private HashTask hashTask;
  int hashButton;


  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    // Keeping the instance across recreation means onCreate, and so InfoTask, runs only once per
    // selection.
    setRetainInstance(true);

    Bundle args=getArguments();
    selNames=args.getStringArray("selnames");
    
    int[] buttonValues={R.id.button_calc_md5,
                        R.id.button_calc_sha1,
                        R.id.button_calc_sha256,
                        R.id.button_calc_crc32,
                        R.id.button_save_hashlist,
                        R.id.button_copy_hashlist};
    for (int buttonId:buttonValues)
    {
      // hostActivity is already set because onAttach runs before onCreate; the buttons stay
      // disabled until InfoTask or HashTask enables them.
      Button button=(Button) hostActivity.findViewById(buttonId);
      button.setEnabled(false);
    }

    hashItems=new ArrayList();

    infoTask=new InfoTask(this);
    infoTask.execute();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    int[] buttonValues={R.id.button_calc_md5,
                        R.id.button_calc_sha1,
                        R.id.button_calc_sha256,
                        R.id.button_calc_crc32,
                        R.id.button_save_hashlist,
                        R.id.button_copy_hashlist};
    for (int buttonId:buttonValues)
    {
      Button button=(Button) hostActivity.findViewById(buttonId);
      button.setOnClickListener(this);
    }

    // After recreation the new ListView gets the existing adapter, so computed hashes reappear.
    if (listAdapter!=null)
    {
      final ListView hashlist=(ListView) hostActivity.findViewById(R.id.hashlist);
      hashlist.setAdapter(listAdapter);
    }

    // No view of its own; it works on the host's views.
    return null;
  }


  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    hostActivity=(InfoFiles) activity;
  }


  @Override
  public void onDetach() 
  {
    super.onDetach();
    hostActivity=null;
  }


  void cancel()
  {
    // && binds tighter than ||, so this means either task is running. cancel(false) lets the
    // current step finish; the cancelled HashTask's onCancelled then closes the activity. With
    // nothing running, the activity closes at once.
    if (infoTask!=null && infoTask.getStatus()==AsyncTask.Status.RUNNING ||
        hashTask!=null && hashTask.getStatus()==AsyncTask.Status.RUNNING)
    {
      if (infoTask!=null)
        infoTask.cancel(false);
      if (hashTask!=null)
        hashTask.cancel(false);
    }
    else
      hostActivity.doClose();
  }


  @Override
  public void onClick(View view) 
  {
    int id = view.getId();
    switch(id)
    {
      case R.id.button_calc_md5:
      case R.id.button_calc_sha1:
      case R.id.button_calc_sha256:
      case R.id.button_calc_crc32:
        // The chosen algorithm is read by HashTask and by the default file name in
        // saveChecksumListStart.
        hashButton=view.getId();
        // Any previous hash run is asked to stop before the new one starts.
        if (hashTask!=null)
          hashTask.cancel(false);
        hashTask=new HashTask(this);
        hashTask.execute();
        break;
      case R.id.button_save_hashlist:
        saveChecksumListStart();
        break;
      case R.id.button_copy_hashlist:
        Toast.makeText(hostActivity,R.string.text_has_been_copied_to_clipboard,Toast.LENGTH_SHORT).show();
        SystemF.copyToClipboard(getChecksumList());
        break;
    }
  }


  /**
   * Builds one line per hashed item as hash, two spaces and the name relative to the first
   * selection's folder, such as "<hash>  sub/b.txt". Items without a hash are left out, and an
   * empty string results if none has one.
   */
  private String getChecksumList()
  {
    String parentDir = PathF.removeNameFromPath(selNames[0]);
    int parentDirLength=parentDir.length()+1;
    String checksumList="";
    for (Object object : hashItems)
    {
      HashItem hashItem = (HashItem) object;
      if (hashItem.hash!=null)
        checksumList+=hashItem.hash+"  "+
          hashItem.name.substring(Math.min(hashItem.name.length(),parentDirLength))+"\n";
    }
    return checksumList;
  }


  /**
   * Opens Browse in save mode at the selection's folder with request code 3. The default name is
   * the single selected name passed through PathF.setExt with null, plus "_" and the algorithm
   * tag, or "checksum_" for several names; for example, SHA-256 gives "checksum_sha256.txt".
   */
  private void saveChecksumListStart()
  {
    Intent intent = new Intent(hostActivity, Browse.class);
    intent.putExtra("browsesavefile", true);
    intent.putExtra("browsetitle",R.string.save_checksum_list);
    intent.putExtra("browsesrc",PathF.removeNameFromPath(selNames[0]));

    String defaultFileName;
    if (selNames.length==1)
      defaultFileName=PathF.setExt(PathF.pointToName(selNames[0]),null)+"_";
    else
      defaultFileName="checksum_";

    switch(hashButton)
    {
      case R.id.button_calc_md5:
        defaultFileName+="md5";
        break;
      case R.id.button_calc_sha1:
        defaultFileName+="sha1";
        break;
      case R.id.button_calc_sha256:
        defaultFileName+="sha256";
        break;
      case R.id.button_calc_crc32:
        defaultFileName+="crc32";
        break;
    }
    defaultFileName+=".txt";

    intent.putExtra("fname",defaultFileName);
    startActivityForResult(intent, 3);
  }


  /**
   * Writes the checksum list as UTF-8. On success it records the path so doClose can return it,
   * and on an IOException it shows a warning dialog; the stream is closed in every case.
   */
  private void saveChecksumListComplete(String fileName)
  {
    File file=new File(fileName);

    OutputStream outstream=null;
    try
    {
      outstream=ExFile.getOutputStream(file);
      byte[] checksumbytes=getChecksumList().getBytes(Charset.forName("UTF-8"));
      outstream.write(checksumbytes);
      // The host may be detached by now, in which case the path is not recorded.
      if (hostActivity!=null)
        hostActivity.savedName=fileName;
    }
    catch (IOException e)
    {
      String message=String.format(StrF.st(R.string.cannot_write_file),fileName);
      DlgFragment.infoMsg(hostActivity,R.string.warning, message,4);
    }
    finally
    {
      try
      {
        if (outstream!=null)
          outstream.close();
      }
      catch (IOException e)
      {
      }
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
      // Request 3 matches saveChecksumListStart; Browse returns the chosen path in "browseres".
      case 3:
        if (resultCode == Activity.RESULT_OK)
          saveChecksumListComplete(data.getStringExtra("browseres"));
        break;
    }
  }

}
