// Stand-in for the support library's fragment pager adapter.
package android.support.v4.app;

public abstract class FragmentPagerAdapter
{
  final FragmentManager fm;

  public FragmentPagerAdapter(FragmentManager fm)
  {
    this.fm=fm;
  }

  public abstract Fragment getItem(int position);

  public abstract int getCount();

  public CharSequence getPageTitle(int position)
  {
    return null;
  }

  /**
   * The support library's FragmentPagerAdapter has no such method.
   */
  public android.app.FragmentManager getFragmentManager()
  {
    return fm.fm;
  }
}
