// Stand-in for the support library's DrawerLayout: the child laid out at "start" is the drawer,
// shown over the content while open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout
{
  public interface DrawerListener
  {
    void onDrawerOpened(View drawerView);
    void onDrawerClosed(View drawerView);
  }

  private DrawerListener listener;

  public DrawerLayout(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  private View drawer()
  {
    for (int i=0;i<getChildCount();i++)
    {
      View child=getChildAt(i);
      int gravity=((LayoutParams)child.getLayoutParams()).gravity;
      if (gravity!=LayoutParams.UNSPECIFIED_GRAVITY &&
          (Gravity.getAbsoluteGravity(gravity,getLayoutDirection())&Gravity.LEFT)==Gravity.LEFT)
        return child;
    }
    return null;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    View d=drawer();
    if (d!=null)
      d.setVisibility(GONE);
  }

  public void setDrawerListener(DrawerListener l)
  {
    listener=l;
  }

  /**
   * The gravity argument is ignored: the first child placed at the left edge shows at once. The
   * support library picks the drawer by this gravity and slides it in.
   */
  public void openDrawer(int gravity)
  {
    View d=drawer();
    if (d!=null && d.getVisibility()!=VISIBLE)
    {
      d.setVisibility(VISIBLE);
      d.bringToFront();
      if (listener!=null)
        listener.onDrawerOpened(d);
    }
  }

  public void closeDrawer(int gravity)
  {
    View d=drawer();
    if (d!=null && d.getVisibility()==VISIBLE)
    {
      d.setVisibility(GONE);
      if (listener!=null)
        listener.onDrawerClosed(d);
    }
  }

  public boolean isDrawerOpen(int gravity)
  {
    View d=drawer();
    return d!=null && d.getVisibility()==VISIBLE;
  }
}
