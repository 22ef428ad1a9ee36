// Stand-in for the support library's fragment manager, on the framework FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class aj
{
  final FragmentManager fm;

  public aj(FragmentManager fm)
  {
    this.fm=fm;
  }

  // Finds a fragment by its tag.
  public Fragment a(String tag)
  {
    return (Fragment)fm.findFragmentByTag(tag);
  }

  // Begins a transaction.
  public Transaction a()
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
    public Transaction a(Fragment fragment,String tag)
    {
      ft.add(fragment,tag);
      return this;
    }

    // Commits at once.
    public void a()
    {
      ft.commitNow();
    }
  }
}
