package com.ralnevex.rar;

import android.widget.TextView;

// The status line above the list: the folder or archive path, or the selected count.
public class Status
{
  private FileListViewer viewer;
  private String dirText="";

  Status(FileListViewer viewer)
  {
    this.viewer=viewer;
  }

  private void show(String text)
  {
    TextView v=(TextView)viewer.hostActivity.findViewById(R.id.status_text);
    if (v!=null)
      v.setText(text);
  }

  // arcName null shows a folder; otherwise dir is the folder inside the archive.
  public void setDir(String arcName, String dir)
  {
    dirText=arcName==null ? dir:arcName+dir;
    show(dirText);
  }

  public void setSelected()
  {
    int count=viewer.getSelectedCount();
    show(count==0 ? dirText:String.format(StrF.st(R.string.list_selected), count));
  }
}
