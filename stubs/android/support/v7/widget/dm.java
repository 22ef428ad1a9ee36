// Stand-in for the support library Toolbar's menu-click listener.
package android.support.v7.widget;

public interface dm extends android.widget.Toolbar.OnMenuItemClickListener
{
}
