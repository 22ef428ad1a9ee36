package com.ralnevex.rar;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// Path and file name helpers. Paths use '/' separators.
public class PathF
{
  private static final List<String> ARC_EXT=Arrays.asList("rar","zip","7z","tar","gz","tgz","bz2","xz");

  public static String addEndSlash(String path)
  {
    return path.isEmpty() || path.endsWith("/") ? path:path+"/";
  }


  // The root "/" is kept as it is.
  public static String removeEndSlash(String path)
  {
    return path.length()>1 && path.endsWith("/") ? path.substring(0,path.length()-1):path;
  }


  public static String pointToName(String path)
  {
    return path.substring(path.lastIndexOf('/')+1);
  }


  // "/a/b.txt" gives "/a", "/b.txt" gives "/" and "b.txt" gives "".
  public static String removeNameFromPath(String path)
  {
    int pos=path.lastIndexOf('/');
    if (pos<0)
      return "";
    return pos==0 ? "/":path.substring(0,pos);
  }


  // Extension of the name part without the dot, "" if none.
  public static String getExt(String path)
  {
    String name=pointToName(path);
    int pos=name.lastIndexOf('.');
    return pos<0 ? "":name.substring(pos+1);
  }


  // A null ext drops the extension, otherwise it replaces it.
  public static String setExt(String path,String ext)
  {
    int namePos=path.lastIndexOf('/')+1;
    int pos=path.lastIndexOf('.');
    String base=pos>=namePos ? path.substring(0,pos):path;
    return ext==null ? base:base+"."+ext;
  }


  // Archive kinds the engine reads, and RAR or ZIP volumes like .r00 or .z01.
  public static boolean isArcName(String path)
  {
    String ext=getExt(path).toLowerCase(Locale.US);
    return ARC_EXT.contains(ext) || ext.matches("[rz][0-9][0-9]");
  }


  public static boolean isFullPath(String path)
  {
    return path.startsWith("/");
  }
}
