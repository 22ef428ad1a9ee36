// Stand-in for the support library's ViewPager: every page is made at once, one under another
// with its title, so the views of all pages exist as the code expects.
package android.support.v4.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.at;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ViewPager extends ScrollView
{
  public ViewPager(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  public void setOffscreenPageLimit(int limit)
  {
  }

  public void setAdapter(at adapter)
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
      ft.add(page.getId(),adapter.getItem(i));
    }
    ft.commitNow();
  }
}
