package com.ralnevex.rar;

import android.app.Activity;

import java.io.File;

// A removable card: writable directly only in the app's own folder, elsewhere through the
// folder access the user grants (App.extCardUri).
public class ExternalCard
{
  // The app's folder on the card, like /storage/1234-5678/Android/data/<package>, or null.
  static String getHomeFolder()
  {
    File[] dirs=App.ctx().getExternalFilesDirs(null);
    // The first entry is the primary storage, further ones are removable cards.
    for (int I=1;I<dirs.length;I++)
      if (dirs[I]!=null)
        return dirs[I].getParentFile().getAbsolutePath();
    return null;
  }


  // The card's root folder, or null without a card.
  static String getCardRoot()
  {
    String home=getHomeFolder();
    if (home==null)
      return null;
    int pos=home.indexOf("/Android/data/");
    return pos<0 ? null:home.substring(0,pos);
  }


  // True when the path is on the card, outside its directly writable home folder.
  static boolean isRestrictedPath(String path)
  {
    String root=getCardRoot();
    return root!=null && (path.equals(root) || path.startsWith(root+"/")) && !isExtCardHomeFolder(path);
  }


  public static boolean isEntireCardWritable()
  {
    String root=getCardRoot();
    return root==null || new File(root).canWrite() || App.ctx().extCardUri!=null;
  }


  public static boolean isExtCardHomeFolder(String path)
  {
    String home=getHomeFolder();
    return home!=null && (path.equals(home) || path.startsWith(home+"/"));
  }


  // True when the path can be written, directly or after granting the card access. Otherwise
  // tells the user and returns false.
  public static boolean isPathWritableInfo(Activity activity,String path)
  {
    if (SystemF.isPathWritable(path) || isRestrictedPath(path))
      return true;
    DlgFragment.infoMsg(activity,R.string.warning,String.format(StrF.st(R.string.cannot_write_file),path),0);
    return false;
  }
}
