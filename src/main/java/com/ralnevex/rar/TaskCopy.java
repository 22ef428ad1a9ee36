/*
 * Copies or moves a list of files and folders into a destination folder as a background task,
 * reporting progress and errors through the API object. process first walks every source to sum
 * file sizes into totalSize, then handles each entry: a single item pasted onto itself gets a
 * numbered name, a folder copied into its own subtree is refused, folders recurse through
 * copyDirectory and files go through copyFile. processedSize grows as bytes are written, so
 * progress compares it with totalSize. In move mode a rename is tried first and a byte copy is the
 * fallback, with the source deleted only after a complete copy.
 */
package com.ralnevex.rar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TaskCopy
{
  // Copies or moves files and folders to the destination path.

  TaskCopy(BackgroundFragment bckFragment, LibCmdData cmdData, BackgroundAPI api)
  {
    this.bckFragment = bckFragment;
    // The task is kept so every loop can poll isCancelled and copyFile can cancel it.
    bckTask = bckFragment.bckTask;
    this.cmdData = cmdData;
    this.api = api;
  }


  public void process()
  {
    // Both counters are reset so totals from an earlier run are not carried into this one's
    // progress.
    processedSize = totalSize = 0;
    for (String fn : cmdData.fileNames) // Calculate total source files size.
    {
      if (bckTask.isCancelled())
        break;
      File source = new ExFile(fn);
      calcItemSize(source);
    }
    for (String fn : cmdData.fileNames) // Process entries.
    {
      if (bckTask.isCancelled())
        break;
      File source = new ExFile(fn);
      if (!source.exists())
      {
        String msg = String.format(StrF.st(R.string.fmt_fileopen_error), source.getAbsolutePath());
        api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(), msg, true);
      }
      else
      {
        // The destination is destPath with an ending slash, followed by the name PathF.pointToName
        // takes from the source path.
        String sdest=PathF.addEndSlash(cmdData.destPath)+PathF.pointToName(fn);
        File dest=new ExFile(sdest);


        // If we do not delete files and copy a single item onto itself,
        // we generate a new non-existent name like name2, name3 and
        // continue with the renamed destination. Otherwise we check
        // that we do not copy a folder into itself.
        File renameDest = pasteNumericName(source, dest);
        if (renameDest!=null)
          dest = renameDest;
        else
          if (copyIntoItself(source, dest))
            continue;

        if (source.isDirectory() && !SystemF.isSymlink(source))
          copyDirectory(source, dest);
        else
          copyFile(source, dest);

        bckFragment.scanList.add(dest.getAbsolutePath());
      }
    }
  }


  private File pasteNumericName(File source, File dest)
  {
    // Only copying, not moving, exactly one item whose destination path equals its source gets a
    // new name; null makes the caller run the into-itself check instead.
    if (cmdData.deleteFiles || cmdData.fileNames.length!=1 ||
        !source.getAbsolutePath().equals(dest.getAbsolutePath()))
      return null;
    String Ext = PathF.getExt(source.getAbsolutePath());
    String ShortName = PathF.setExt(source.getAbsolutePath(),null);

    // extract the number from name
    int DigitCount = 0;
    // Counts trailing digits of the path without extension; for "dir007" this gives 3 digits,
    // Prefix "dir", Suffix "007" and Number 7, so candidates start at "dir8".
    for (int i=ShortName.length(); i>0; i--)
    {
      if (Character.isDigit(ShortName.charAt(i-1)))
        ++DigitCount;
      else
        break;
    }
    String Suffix=ShortName.substring(ShortName.length()-DigitCount);
    String Prefix=ShortName.substring(0,Math.min(ShortName.length(),ShortName.length()-DigitCount));
    // With no trailing digits Suffix is empty and parsing fails, as it does for a digit run too
    // large for an int, so Number stays 0 and "photo.jpg" first tries "photo1.jpg".
    int Number = 0; // Default "name" or "name2" number.
    try
    {
      // Drop leading zeroes like dir007, if any.
      Number=Integer.valueOf(Suffix);
    }
    catch (NumberFormatException e)
    {
    }

    // loop until the nonexisting file name is reached.
    for (int i=1; i<1000; i++)
    {
      // At most 999 candidates are tried; if all exist, null is returned and copyIntoItself then
      // refuses the copy because dest equals source.
      String FullName=Prefix+(Number+i);
      if (!Ext.isEmpty())
        FullName+="."+Ext;
      File NewDest=new ExFile(FullName);
      if (!NewDest.exists())
      {
        // found first free name
        return NewDest;
      }
    }
    return null;
  }


  private boolean copyIntoItself(File source, File dest)
  {
    String SourceName=PathF.addEndSlash(source.getAbsolutePath());
    String DestName=PathF.addEndSlash(dest.getAbsolutePath());
    // Adding an ending slash to both paths keeps "/a/b" from matching "/a/bc", while equal paths
    // and any subfolder of the source still match.
    boolean InvalidCopy=DestName.startsWith(SourceName);
    if (InvalidCopy)
    {
      String msg = String.format(StrF.st(R.string.fmt_error_intocurr), source.getName());
      api.addMessage(-1, msg, false);
    }
    return InvalidCopy;
  }


  private void calcItemSize(File source)
  {
    // Symlinked folders are not followed and count by their own length, matching how they are
    // copied; a folder whose listing returns null adds nothing.
    if (!bckTask.isCancelled())
      if (source.isDirectory() && !SystemF.isSymlink(source))
      {
        File[] fl=source.listFiles();
        if (fl != null)
          for (File ent : fl)
            calcItemSize(ent);
      } else
        totalSize += source.length();
  }


  private void copyFile(File source, File dest)
  {
    if (cmdData.overwriteMode != 'Y' && dest.exists()) // 'Y' overwrites without asking.
    {
      if (cmdData.overwriteMode == 'N') // 'N' skips existing files.
        return;

      long srcSize = source.length();
      // The modification time is passed to askReplace in seconds.
      long srcMtime = source.lastModified()/ 1000;
      String res=api.askReplace(dest.getAbsolutePath(), srcSize, srcMtime, true);
      if (res.equals(AskReplace.SKIP) || res.equals(AskReplace.SKIP_ALL))
        return; // Do not copy current file.
      if (res.equals(AskReplace.CANCEL)) // Cancel operation if user chose to cancel.
      {
        // Cancelling makes the loops in process and copyDirectory stop at their next check.
        bckTask.cancel(false);
        return;
      }
    }
    
    api.startFileProcess(source.getName(), R.string.fmt_processing_file);

    boolean moved; // True if the file was moved by renaming.
    if (cmdData.deleteFiles) // Move, not copy.
      moved = renameFile(source, dest);
    else
      moved = false;

    // A rename can fail, for instance across file systems, and then the file is copied byte by
    // byte.
    if (!moved)
    {
      // Read before copying because in move mode the source is deleted before the time is applied.
      long fileTime = source.lastModified();

      InputStream is=null;
      OutputStream os=null;
      boolean copyCancelled=false;
      boolean copyFailed=false;
      try
      {
        is = new FileInputStream(source);
        os = ExFile.getOutputStream(dest);

        byte[] buffer = new byte[32768];
        int receiveSize;
        int receiveCount=0;
        // The loop ends when read returns -1 at end of stream.
        while ((receiveSize = is.read(buffer)) > 0)
        {
          // Progress and cancellation are checked on the first block and every 32nd after it,
          // about once per 1 MiB with a 32 KiB buffer.
          if (receiveCount++ % 32 == 0)
          {
            api.totalProgress(processedSize, totalSize);
            if (bckTask.isCancelled())
            {
              copyCancelled=true;
              break;
            }
          }

          os.write(buffer, 0, receiveSize);
          processedSize += receiveSize;
        }
      }
      catch (IOException e)
      {
        copyFailed=true;
        String msg = String.format(StrF.st(R.string.fmt_error_copy),
                source.getAbsolutePath(), dest.getAbsolutePath());
        api.addMessage(Messages.UIERROR_FILECOPY.ordinal(), msg, true);
        String errText=e.getLocalizedMessage();
        if (errText!=null)
          api.addMessage(-1, Messages.SYS_ERR_PREFIX+errText, false);
      }
      finally
      {
        try
        {
          if (os != null)
            os.close();
          if (is != null)
            is.close();
          // Remove incomplete destination and keep the source.
          if (copyCancelled || copyFailed)
            dest.delete();
          else
          {
            if (cmdData.deleteFiles)
              source.delete();
            // The copy keeps the source's modification time.
            dest.setLastModified(fileTime);
          }
        }
        catch (IOException e)
        {
          // A failed close, such as the last write to a full disk, leaves the copy incomplete.
          dest.delete();
          // A copy that already failed or was cancelled has been reported, so only a close failure
          // after a good copy adds a message.
          if (!copyCancelled && !copyFailed)
            api.addMessage(Messages.UIERROR_FILECOPY.ordinal(), String.format(StrF.st(R.string.fmt_error_copy),
                source.getAbsolutePath(), dest.getAbsolutePath()), true);
        }
      }
    }
  }


  private void copyDirectory(File source, File dest)
  {
    if (!source.exists())
    {
      String msg = String.format(StrF.st(R.string.fmt_fileopen_error), source.getAbsolutePath());
      api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(), msg, true);
    }
    else
    {
      // A whole folder is moved by one rename only when the destination does not exist; otherwise
      // contents are merged entry by entry.
      if (cmdData.deleteFiles && !dest.exists() && renameFile(source, dest))
      {
        // Moved the entire folder.
        api.startFileProcess(source.getName(), R.string.fmt_processing_file);
      }
      else
      {
        if (!dest.exists() && !dest.mkdir())
        {
          String msg = String.format(StrF.st(R.string.fmt_error_dircreate), source.getAbsolutePath());
          api.addMessage(Messages.UIERROR_DIRCREATE.ordinal(), msg, true);
        }
        else
        {
          File[] fl=source.listFiles();
          if (fl==null)
          {
            String msg = String.format(StrF.st(R.string.fmt_error_scan), source.getAbsolutePath()+"/*");
            api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(), msg, true);
          }
          else
            for (File ent : fl)
            {
              if (bckTask.isCancelled())
                return;
              if (ent.isDirectory() && !SystemF.isSymlink(ent))
                copyDirectory(ent, new ExFile(dest, ent.getName()));
              else
                copyFile(ent, new ExFile(dest, ent.getName()));
            }
          // File.delete fails on a folder that still has entries, so a folder keeps any items that
          // were skipped or failed to move.
          if (cmdData.deleteFiles)
            source.delete();
        }
      }
    }
  }


  private boolean renameFile(File source, File dest)
  {
    boolean rename=false;
    try
    {
      // An existing destination is removed first so renameTo can take its place.
      if (dest.exists())
        dest.delete();
      // Any SecurityException leaves rename false, so callers fall back to copying.
      rename = source.renameTo(dest);
    }
    catch (SecurityException e)
    {
    }
    return rename;
  }

  
  private BackgroundFragment bckFragment;
  private BackgroundFragment.BackgroundAsyncTask bckTask;
  private LibCmdData cmdData;
  private BackgroundAPI api;
  /**
   * Bytes written so far across all files in this run.
   */
  private long processedSize;
  /**
   * Sum of file lengths found by calcItemSize, the progress total.
   */
  private long totalSize;
}
