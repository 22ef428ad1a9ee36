/*
 * Walks the selected paths on a background thread, counting folders and files, summing file sizes
 * and adding a HashItem with the absolute path of each file to fragment.hashItems.
 * TaskFragment.onCreate starts it, and onPostExecute shows the totals and enables the hash buttons
 * when any file was found. HashTask later uses the list and totalSize it builds.
 */
package com.ralnevex.rar;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;

class InfoTask extends AsyncTask<Void, Void, Void>
{
  final TaskFragment fragment;
  InfoTask(TaskFragment target) 
  {
    fragment=target;
  }


  @Override
  protected Void doInBackground(Void... unused) 
  {
    for (String fileName : fragment.selNames)
    {
      if (isCancelled())
        break;
      calcItemSize(new File(fileName));
    }
    return null;
  }


  private void calcItemSize(File selfile)
  {
    // Paths that no longer exist are ignored, and a cancel stops the recursion at any depth.
    if (isCancelled() || !selfile.exists())
      return;
    // A directory reported as a symlink by SystemF.isSymlink is not descended into and is counted
    // as a file by its own length.
    if (selfile.isDirectory() && !SystemF.isSymlink(selfile))
    {
      ++fragment.folderCount;
      File[] fl=selfile.listFiles();
      // listFiles gives null for an unreadable folder, which is still counted but adds no
      // contents.
      if (fl!=null)
        for (File f:fl)
          calcItemSize(f);
    }
    else
    {
      ++fragment.fileCount;
      fragment.totalSize+=selfile.length();
      HashItem hashItem=new HashItem(fragment);
      hashItem.name=selfile.getAbsolutePath();
      fragment.hashItems.add(hashItem);
    }
  }

  
  @Override
  protected void onPostExecute(Void unused) 
  {
    super.onPostExecute(unused);
    if (fragment.hostActivity==null)
      return;

    NumberFormat fmt=NumberFormat.getIntegerInstance();
    TextView text_file_count=(TextView) fragment.hostActivity.findViewById(R.id.text_file_count);
    text_file_count.setText(fmt.format(fragment.fileCount));
    TextView text_folder_count=(TextView) fragment.hostActivity.findViewById(R.id.text_folder_count);
    text_folder_count.setText(fmt.format(fragment.folderCount));
    TextView text_total_size=(TextView) fragment.hostActivity.findViewById(R.id.text_total_size);
    text_total_size.setText(fmt.format(fragment.totalSize));

    // With no files found the hash buttons stay disabled, so HashTask cannot start on an empty
    // list.
    if (fragment.fileCount>0)
    {
      final int[] buttonValues={R.id.button_calc_md5,
                                R.id.button_calc_sha1,
                                R.id.button_calc_sha256,
                                R.id.button_calc_crc32};
      for (int buttonId:buttonValues)
      {
        Button button_calc=(Button) fragment.hostActivity.findViewById(buttonId);
        button_calc.setEnabled(true);
      }
    }
  }
}
