// Stand-in for the support library's ViewPager: every page is made at once, one under another
// with its title, so the views of all pages exist as the code expects. The page scrolled to the
// top counts as the current one.
package android.support.v4.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ViewPager extends ScrollView
{
  private final java.util.ArrayList<android.app.Fragment> fragments=new java.util.ArrayList<>();
  private final java.util.ArrayList<FrameLayout> frames=new java.util.ArrayList<>();
  private int current=-1;

  public ViewPager(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  public void setOffscreenPageLimit(int limit)
  {
  }

  public void setAdapter(FragmentPagerAdapter adapter)
  {
    LinearLayout pages=new LinearLayout(getContext());
    pages.setOrientation(LinearLayout.VERTICAL);
    addView(pages);
    android.app.FragmentTransaction ft=adapter.getFragmentManager().beginTransaction();
    for (int i=0;i<adapter.getCount();i++)
    {
      TextView title=new TextView(getContext());
      title.setText(adapter.getPageTitle(i));
      title.setTypeface(null,Typeface.BOLD);
      pages.addView(title);
      FrameLayout page=new FrameLayout(getContext());
      page.setId(generateViewId());
      pages.addView(page);
      fragments.add(adapter.getItem(i));
      frames.add(page);
      ft.add(page.getId(),fragments.get(i));
    }
    ft.commitNow();
    setCurrent(0);
  }

  private void setCurrent(int page)
  {
    if (page==current)
      return;
    current=page;
    for (int i=0;i<fragments.size();i++)
      fragments.get(i).setUserVisibleHint(i==page);
  }

  @Override
  protected void onScrollChanged(int x,int y,int oldX,int oldY)
  {
    super.onScrollChanged(x,y,oldX,oldY);
    int page=0;
    for (int i=1;i<frames.size();i++)
      if (frames.get(i).getTop()<=y)
        page=i;
    setCurrent(page);
  }
}
