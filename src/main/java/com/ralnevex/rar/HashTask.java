/*
 * Computes an MD5, SHA-1, SHA-256 or CRC32 checksum on a background thread for every file already
 * collected in fragment.hashItems, storing each result in its HashItem. onPreExecute clears old
 * hashes, disables the save and copy buttons, installs a fresh HashListAdapter and resets the
 * progress bar. doInBackground reads each file in 32 KB blocks and publishes progress as a percent
 * of fragment.totalSize. onProgressUpdate moves the bar and redraws the list, onPostExecute
 * re-enables the buttons, and onCancelled closes the activity. It depends on InfoTask having
 * filled hashItems and totalSize first.
 */
package com.ralnevex.rar;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

class HashTask extends AsyncTask<Void, Integer, Void>
{
  final TaskFragment fragment;
  HashTask(TaskFragment target)
  {
    fragment=target;
  }


  @Override
  protected void onPreExecute() 
  {
    // Clearing old results makes rows show a blank hash and makes the click listener ignore them
    // until this run recomputes them.
    for (int I=0;I<fragment.hashItems.size();I++)
    {
      HashItem hashItem=(HashItem) fragment.hashItems.get(I);
      hashItem.hash=null;
      fragment.hashItems.set(I,hashItem);
    }

    Button button_save_hashlist=(Button) fragment.hostActivity.findViewById(R.id.button_save_hashlist);
    button_save_hashlist.setEnabled(false);
    Button button_copy_hashlist=(Button) fragment.hostActivity.findViewById(R.id.button_copy_hashlist);
    button_copy_hashlist.setEnabled(false);

    final ListView hashlist=(ListView) fragment.hostActivity.findViewById(R.id.hashlist);
    // The list shows names relative to the folder of the first selected name, for example
    // "/sdcard/a.txt" as "a.txt".
    String parentDir = PathF.removeNameFromPath(fragment.selNames[0]);
    fragment.listAdapter=new HashListAdapter(fragment,
        fragment.hostActivity,fragment.hashItems, parentDir);
    hashlist.setAdapter(fragment.listAdapter);
    hashlist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id)
      {
        HashItem hashItem=(HashItem)hashlist.getItemAtPosition(position);
        // Only rows whose hash is already computed are copied.
        if (hashItem.hash!=null)
        {
          Toast.makeText(fragment.hostActivity,R.string.text_has_been_copied_to_clipboard,Toast.LENGTH_SHORT).show();
          SystemF.copyToClipboard(hashItem.hash);
        }
      }
    });

    ProgressBar progressbar = (ProgressBar) fragment.hostActivity.findViewById(R.id.progressbar);
    progressbar.setProgress(0);
  }


  protected Void doInBackground(Void... unused) 
  {
    byte[] buf = new byte[32*1024];
    long bytesDone=0;

    // Cancellation is checked before each file and again after each block.
    for (int I=0;I<fragment.hashItems.size() && !isCancelled();I++)
    {
      HashItem hashItem=(HashItem) fragment.hashItems.get(I);

      // A file that cannot be opened is skipped; its hash stays null, so it shows blank and is
      // left out of the checksum list.
      FileInputStream in=null;
      try
      {
        in = new FileInputStream(hashItem.name);
      }
      catch (Exception e)
      {
      }

      if (in!=null)
      {
        MessageDigest digest=null;
        CRC32 crc32=null;

        try
        {
          // The algorithm comes from the id of the button that started this run; an id matching no
          // case leaves both digest and crc32 null, and the file is skipped.
          switch(fragment.hashButton)
          {
            case R.id.button_calc_md5:
              digest=MessageDigest.getInstance("MD5");
              break;
            case R.id.button_calc_sha1:
               digest=MessageDigest.getInstance("SHA-1");
               break;
            case R.id.button_calc_sha256:
              digest=MessageDigest.getInstance("SHA-256");
              break;
            case R.id.button_calc_crc32:
              crc32=new CRC32();
              break;
          }
        } catch (NoSuchAlgorithmException n){}

        if (digest!=null || crc32!=null) try
        {
          int readBytes=0,blockCount=0;
          while ((readBytes=in.read(buf))>0)
          {
            if (crc32!=null)
              crc32.update(buf,0,readBytes);
            else
              digest.update(buf,0,readBytes);
            // bytesDone is summed over all files, so the percent covers the whole selection rather
            // than one file.
            bytesDone+=readBytes;
            if (isCancelled())
              break;
            // Progress is published once every 16 blocks, about every 512 KB; for example,
            // blockCount 16 gives 16&0xf == 0.
            if (((++blockCount)&0xf)==0)
            {
              float progress=(float)bytesDone;
              // For example, 5 MB read of a 20 MB total gives 25.
              int percent=(int)(progress/fragment.totalSize*100.0f);
              publishProgress(percent);
            }
          }
          if (crc32!=null)
            hashItem.hash=String.format("%08x",crc32.getValue());
          else
            hashItem.hash=StrF.bytesToHex(digest.digest());
          fragment.hashItems.set(I,hashItem);
          // This final update after each file makes its hash appear even when the file took fewer
          // than 16 blocks.
          publishProgress((int)((float)bytesDone/fragment.totalSize*100.0f));
        } catch (IOException n) {}
          catch (Exception e) {}
      }
      try
      {
        if (in!=null)
          in.close();
      }
      catch(Exception e){}
    }

    return null;
  }


  @Override
  protected void onProgressUpdate(Integer... progress) 
  {
    // The host is null while the retained fragment is detached during activity recreation, so UI
    // updates are skipped then.
    if (fragment.hostActivity==null)
      return;

    ProgressBar progressbar=(ProgressBar)fragment.hostActivity.findViewById(R.id.progressbar);
    // The percent is scaled to the bar's maximum; with a max of 1000, 25 gives 250.
    progressbar.setProgress(progressbar.getMax()*progress[0]/100);

    // Redraws the rows so hashes set since the last update become visible.
    fragment.listAdapter.notifyDataSetChanged();
  }


  @Override
  protected void onCancelled()
  {
    // A cancel request from TaskFragment.cancel ends up here, closing the activity once the task
    // has stopped.
    if (fragment.hostActivity!=null)
      fragment.hostActivity.doClose();
  }


  /**
   * The save and copy buttons come back only after a run finishes without cancellation.
   */
  protected void onPostExecute(Void unused) 
  {
    if (fragment.hostActivity!=null)
    {
      Button button_save_hashlist=(Button) fragment.hostActivity.findViewById(R.id.button_save_hashlist);
      button_save_hashlist.setEnabled(true);
      Button button_copy_hashlist=(Button) fragment.hostActivity.findViewById(R.id.button_copy_hashlist);
      button_copy_hashlist.setEnabled(true);
    }
  }
}
