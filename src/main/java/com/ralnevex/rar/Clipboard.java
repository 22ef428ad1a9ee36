package com.ralnevex.rar;

// Names copied or cut from the file list, waiting for Paste.
public class Clipboard
{
  private static Clipboard instance;

  String[] names;
  boolean move;
  // Shows Paste and Back in the options menu instead of the regular items.
  boolean showToolbar;

  public static synchronized Clipboard getInstance()
  {
    if (instance==null)
      instance=new Clipboard();
    return instance;
  }

  void set(String[] names, boolean move)
  {
    this.names=names;
    this.move=move;
    showToolbar=true;
  }

  void clear()
  {
    names=null;
    move=false;
    showToolbar=false;
  }

  public String getPasteTitle()
  {
    int count=names==null ? 0:names.length;
    return String.format(StrF.st(move ? R.string.list_move_here:R.string.list_paste), count);
  }
}
