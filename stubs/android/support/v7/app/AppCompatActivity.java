// Stand-in for the support library's activity base class, on the framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class AppCompatActivity extends Activity
{
  private FragmentManager fragmentManager;
  private ActionBar actionBar;
  private Toolbar toolbar;

  public FragmentManager getSupportFragmentManager()
  {
    if (fragmentManager==null)
      fragmentManager=new FragmentManager(getFragmentManager());
    return fragmentManager;
  }

  // Null when the window has no action bar.
  public ActionBar getSupportActionBar()
  {
    android.app.ActionBar bar=getActionBar();
    if (bar==null)
      return null;
    if (actionBar==null || actionBar.bar!=bar)
      actionBar=new ActionBar(bar);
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
