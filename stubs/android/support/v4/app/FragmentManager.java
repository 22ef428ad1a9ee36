// Stand-in for the support library's fragment manager, on the framework FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager
{
  final android.app.FragmentManager fm;

  public FragmentManager(android.app.FragmentManager fm)
  {
    this.fm=fm;
  }

  public Fragment findFragmentByTag(String tag)
  {
    return (Fragment)fm.findFragmentByTag(tag);
  }

  public Transaction beginTransaction()
  {
    return new Transaction(fm.beginTransaction());
  }

  public static class Transaction
  {
    private final FragmentTransaction ft;

    Transaction(FragmentTransaction ft)
    {
      this.ft=ft;
    }

    // Adds a fragment without a view.
    public Transaction add(Fragment fragment,String tag)
    {
      ft.add(fragment,tag);
      return this;
    }

    public void commitNow()
    {
      ft.commitNow();
    }
  }
}
