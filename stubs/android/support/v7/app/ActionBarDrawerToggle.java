// Stand-in for the support library's drawer toggle: the home button opens and closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener
{
  private final Activity activity;
  private final DrawerLayout layout;
  private final int openRes,closeRes;

  public ActionBarDrawerToggle(Activity activity,DrawerLayout layout,int openRes,int closeRes)
  {
    this.activity=activity;
    this.layout=layout;
    this.openRes=openRes;
    this.closeRes=closeRes;
  }

  public void onDrawerOpened(View drawerView)
  {
    syncState();
  }

  public void onDrawerClosed(View drawerView)
  {
    syncState();
  }

  // The home button's description tells what a tap does now.
  public void syncState()
  {
    // Only the content description changes here; the support library's toggle also switches the
    // drawer indicator icon to match.
    if (activity.getActionBar()!=null)
      activity.getActionBar().setHomeActionContentDescription(
        layout.isDrawerOpen(Gravity.START) ? closeRes:openRes);
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    syncState();
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item==null || item.getItemId()!=android.R.id.home)
      return false;
    if (layout.isDrawerOpen(Gravity.START))
      layout.closeDrawer(Gravity.START);
    else
      layout.openDrawer(Gravity.START);
    return true;
  }
}
