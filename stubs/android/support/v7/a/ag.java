// Stand-in for the support library's activity base class, on the framework Activity.
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.aj;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class ag extends Activity
{
  private aj fragmentManager;
  private a actionBar;
  private Toolbar toolbar;

  public aj getSupportFragmentManager()
  {
    if (fragmentManager==null)
      fragmentManager=new aj(getFragmentManager());
    return fragmentManager;
  }

  // Null when the window has no action bar.
  public a getSupportActionBar()
  {
    ActionBar bar=getActionBar();
    if (bar==null)
      return null;
    if (actionBar==null || actionBar.bar!=bar)
      actionBar=new a(bar);
    return actionBar;
  }

  public void setSupportActionBar(Toolbar tb)
  {
    toolbar=tb;
    setActionBar(tb);
  }

  public void supportInvalidateOptionsMenu()
  {
    invalidateOptionsMenu();
  }

  // The action bar refills the toolbar's menu from the options menu: the toolbar's own items
  // are put back first, so both sets show.
  @Override
  public boolean onCreatePanelMenu(int featureId,Menu menu)
  {
    if (featureId==Window.FEATURE_OPTIONS_PANEL && toolbar!=null && toolbar.getMenu()==menu)
      toolbar.addOwnItems(menu);
    return super.onCreatePanelMenu(featureId,menu);
  }

  // Clicks on the toolbar's own items go to its listener, the rest to onOptionsItemSelected.
  @Override
  public boolean onMenuItemSelected(int featureId,MenuItem item)
  {
    if (toolbar!=null && toolbar.ownItemClicked(item))
      return true;
    return super.onMenuItemSelected(featureId,item);
  }
}
