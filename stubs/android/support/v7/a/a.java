// Stand-in for the support library's action bar, on the framework ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

public class a
{
  final ActionBar bar;

  a(ActionBar bar)
  {
    this.bar=bar;
  }

  public void a(CharSequence subtitle)
  {
    bar.setSubtitle(subtitle);
  }

  public void a(boolean showHome)
  {
    bar.setDisplayShowHomeEnabled(showHome);
  }

  public void b(boolean enabled)
  {
    bar.setHomeButtonEnabled(enabled);
  }

  public void c(boolean homeAsUp)
  {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
  }
}
