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
  private android.widget.Toolbar.OnMenuItemClickListener ownListener;

  // The listener for the toolbar's own items.
  public interface OnMenuItemClickListener extends android.widget.Toolbar.OnMenuItemClickListener
  {
  }

  public Toolbar(Context context)
  {
    super(context);
  }

  public Toolbar(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  // Inflates a menu of the toolbar's own.
  @Override
  public void inflateMenu(int menuRes)
  {
    ownMenuRes=menuRes;
    addOwnItems(getMenu());
  }

  public void addOwnItems(Menu menu)
  {
    // Here a menu id of zero inflates nothing and is silently skipped, unlike the support Toolbar,
    // where inflating resource zero throws Resources.NotFoundException.
    if (ownMenuRes==0)
      return;
    new MenuInflater(getContext()).inflate(ownMenuRes,menu);
    for (int i=0;i<menu.size();i++)
      ownIds.add(menu.getItem(i).getItemId());
  }

  @Override
  public void setOnMenuItemClickListener(android.widget.Toolbar.OnMenuItemClickListener listener)
  {
    if (listener instanceof OnMenuItemClickListener)
      ownListener=listener;
    super.setOnMenuItemClickListener(listener);
  }

  public boolean ownItemClicked(MenuItem item)
  {
    return ownListener!=null && ownIds.contains(item.getItemId()) && ownListener.onMenuItemClick(item);
  }
}
