/*
 * Holds one listing entry: name and prefix, directory flag, size and packed size, modification
 * time, encryption flag, dictionary size, selection state and flag bits.
 */
package com.ralnevex.rar;

public class ListItem
{
  public static final int FLAGS_ROOT_UPDIR = 1;
  
  String namePrefix;
  String name;
  boolean dir;
  long size;
  long packedSize;
  long mtime;
  boolean encrypted;
  int dictSize;
  boolean selected;
  int flags;
  
  public ListItem()
  {
  }


  public ListItem(ListItem src)
  {
    name=src.name;
    namePrefix=src.namePrefix;
    dir=src.dir;
    size=src.size;
    packedSize=src.packedSize;
    mtime=src.mtime;
    selected=src.selected;
    flags=src.flags;
  }


  public boolean isDummy() 
  {
    // The names ".." and "/" mark placeholder navigation entries; name must not be null here.
    return name.equals("..") || name.equals("/");
  }
}
