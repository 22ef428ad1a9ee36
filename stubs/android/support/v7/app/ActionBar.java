// Stand-in for the support library's action bar, on the framework ActionBar.
package android.support.v7.app;

public class ActionBar
{
  final android.app.ActionBar bar;

  ActionBar(android.app.ActionBar bar)
  {
    this.bar=bar;
  }

  public void setSubtitle(CharSequence subtitle)
  {
    bar.setSubtitle(subtitle);
  }

  public void setDisplayShowHomeEnabled(boolean showHome)
  {
    bar.setDisplayShowHomeEnabled(showHome);
  }

  public void setHomeButtonEnabled(boolean enabled)
  {
    bar.setHomeButtonEnabled(enabled);
  }

  public void setDisplayHomeAsUpEnabled(boolean homeAsUp)
  {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
  }
}
