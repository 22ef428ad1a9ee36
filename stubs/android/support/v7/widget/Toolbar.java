// Stand-in for the support library's Toolbar, on the framework Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashSet;

public class Toolbar extends android.widget.Toolbar
{
  private int ownMenuRes;
  private final HashSet<Integer> ownIds=new HashSet<>();
  private OnMenuItemClickListener ownListener;

  public Toolbar(Context context)
  {
    super(context);
  }

  public Toolbar(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  // Inflates a menu of the toolbar's own.
  public void a(int menuRes)
  {
    ownMenuRes=menuRes;
    addOwnItems(getMenu());
  }

  public void addOwnItems(Menu menu)
  {
    if (ownMenuRes==0)
      return;
    new MenuInflater(getContext()).inflate(ownMenuRes,menu);
    for (int i=0;i<menu.size();i++)
      ownIds.add(menu.getItem(i).getItemId());
  }

  @Override
  public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
  {
    if (listener instanceof dm)
      ownListener=listener;
    super.setOnMenuItemClickListener(listener);
  }

  public boolean ownItemClicked(MenuItem item)
  {
    return ownListener!=null && ownIds.contains(item.getItemId()) && ownListener.onMenuItemClick(item);
  }
}
