/*
 * Builds and drives a left-side navigation drawer for a host activity: getContentView wraps an
 * activity layout inside the drawer layout, and init, called once that view is on screen, wires
 * the toolbar, the expandable list and the drawer toggle. The list has three groups: fixed
 * favorite commands, favorite names and, if the "prefs_archistory" setting allows it, short names
 * of recent archives. fillList rebuilds the list and its adapter each time the drawer opens, and
 * the saved expand state is reapplied. Every toolbar or list click closes the drawer and is
 * forwarded to the activity's Callback.navigationEvent.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NavDrawer {
  Activity activity;
  /**
   * Read once at construction and handed to every adapter that fillList creates.
   */
  boolean lightTheme=SystemF.isLightTheme();
  ActionBarDrawerToggle mDrawerToggle;
  ExpandableListView expListView;
  /**
   * Group ids in display order. Because they are added as 0, 1 and optionally 2, a group's
   * position always equals its id, which the rest of this class relies on when it passes GROUP_*
   * constants as positions.
   */
  List groupList;
  /**
   * Maps each group id to its List of child strings; replaced as a whole by every fillList call.
   */
  Map childList;

  public static final int GROUP_COMMANDS=0;
  public static final int GROUP_FAVORITES=1;
  public static final int GROUP_HISTORY=2;
  public static final int GROUP_TOOLBAR=3;

  public static final int COMMAND_FAV_ADD=0;
  public static final int COMMAND_FAV_ORGANIZE=1;


  // Implemented by the activity hosting the navigation panel.
  interface Callback {
    /**
     * group is a list group position (equal to its id) or GROUP_TOOLBAR; child is the child
     * position, or the menu item id for toolbar clicks; name is the child text, or null for
     * toolbar clicks.
     */
    void navigationEvent(int group, int child, String name);
  }


  NavDrawer(Activity Ctx) {activity=Ctx;}

  // Create the content view including navigation panel.
  public View getContentView(int resource_id) {
    LayoutInflater inflater=LayoutInflater.from(activity);
    // Inflated without a parent, so the caller must set the returned view as the activity content
    // before init can find the drawer views.
    View rootView = inflater.inflate(R.layout.nav_drawer, null);

    FrameLayout content=(FrameLayout)rootView.findViewById(R.id.content_frame);
    content.removeAllViews();
    // The activity's own layout becomes the only child of content_frame, beneath the drawer.
    View layout = inflater.inflate(resource_id, null, false);
    content.addView(layout);
    content.invalidate();
    return rootView;
  }


  // Set up the toolbar, the drawer list and the drawer toggle.
  public void init() {
    // Must be assigned before fillList below, which sets the adapter on it.
    expListView = (ExpandableListView) activity.findViewById(R.id.left_drawer);

    final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.nav_toolbar);


    final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        int item_id=item.getItemId();
        // Help opens its own screen and leaves the drawer as it is; the activity is not notified.
        if (item_id==R.id.menu_help) {
          Intent intent=new Intent(activity, Help.class);
          intent.putExtra("helptopic","navigation_panel.html");
          activity.startActivity(intent); // Opening in standard Help viewer
        }
        else {
          // The activity must implement Callback, or the cast below fails when an item is clicked.
          drawerLayout.closeDrawer(Gravity.START);
          ((Callback)activity).navigationEvent(GROUP_TOOLBAR,item_id, null); // Toolbar icon click.
        }
        return true;
      }
    });

    fillList();

    expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      public boolean onChildClick(ExpandableListView parent, View v, int group_position,
                                  int child_position, long id) {
        ExpandableListAdapter ad=(ExpandableListAdapter)expListView.getExpandableListAdapter();
        // For the history group this is the HTML-encoded short name, not the stored path, so the
        // receiver has to use child_position to find the full entry.
        String childName=(String)ad.getChild(group_position,child_position);
        drawerLayout.closeDrawer(Gravity.START);
        ((Callback)activity).navigationEvent(group_position, child_position, childName);
        return true;
      }
    });

    // The toggle doubles as the drawer listener, so opening and closing also refresh the list and
    // persist the groups' expand state.
    mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        saveExpandedState();
      }

      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        // Rebuilding on every open picks up favorites or history changed while the drawer was
        // closed.
        fillList();
      }
    };
    drawerLayout.setDrawerListener(mDrawerToggle);
  }


  /**
   * Looks the DrawerLayout up on each call, so it works only after the drawer view is the activity
   * content.
   */
  boolean isOpen() {return((DrawerLayout)activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);}


  void close() {
    if (isOpen())
      ((DrawerLayout)activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
  }


  @SuppressWarnings("unchecked")
  final void fillList() {
    SharedPreferences sp=SystemF.getSharedPref();
    // History defaults to on when the setting was never stored.
    boolean arch_history=sp.getBoolean("prefs_archistory",true);

    groupList=new ArrayList();
    groupList.add(GROUP_COMMANDS);
    groupList.add(GROUP_FAVORITES);
    // Without history, groupList has two entries; saveExpandedState and setExpandedState test
    // size()>2 to detect this.
    if (arch_history)
      groupList.add(GROUP_HISTORY);

    childList=new LinkedHashMap();

    // Fill commands
    List commands=new ArrayList();
    // Order must match COMMAND_FAV_ADD (0) and COMMAND_FAV_ORGANIZE (1), which the adapter uses to
    // pick icons.
    commands.add(StrF.st(R.string.strFavoritesAdd));
    commands.add(StrF.st(R.string.strFavoritesOrganize));
    childList.put(GROUP_COMMANDS,commands);

    // Fill favorites
    ArrayList fav_entries=FavoritesAdd.getFavNames();
    childList.put(GROUP_FAVORITES, fav_entries);

    // If history is enabled in the settings
    if (arch_history) {
      // Each stored entry is reduced to the name from PathF.pointToName, so two paths with the
      // same name show identical rows.
      ArrayList hist_names=SystemF.prefStringsRead(sp, "ArcHistory");
      ArrayList hist_short_names=new ArrayList(hist_names.size());
      Iterator it=hist_names.iterator();
      while(it.hasNext()) {
        String strname=(String)it.next();
        String shortname=PathF.pointToName(strname);
        hist_short_names.add(TextUtils.htmlEncode(shortname)); // Shown as HTML, as favorites are.
      }
      childList.put(GROUP_HISTORY, hist_short_names);
    }

    // A fresh adapter starts with every group collapsed, which is why setExpandedState only has to
    // expand groups.
    ExpandableListAdapter exAdapter=new ExpandableListAdapter(activity, groupList, childList, lightTheme);
    expListView.setAdapter(exAdapter);

    setExpandedState();
  }


  // Save the expand/collapse state of groups.
  final void saveExpandedState() {
    SharedPreferences.Editor ed=SystemF.getSharedPref().edit();
    ed.putBoolean("NavPanelExpCmd", expListView.isGroupExpanded(GROUP_COMMANDS));
    ed.putBoolean("NavPanelExpFav", expListView.isGroupExpanded(GROUP_FAVORITES));
    // Skipped without history so that its last saved state is kept.
    if (groupList.size()>2) // If History group is present.
      ed.putBoolean("NavPanelExpHst", expListView.isGroupExpanded(GROUP_HISTORY));
    ed.apply();
  }

  // Setting the saved expand/collapse state. Groups are only expanded here,
  // never collapsed.
  private void setExpandedState() {
    SharedPreferences sp=SystemF.getSharedPref();
    // Defaults: commands collapsed, favorites expanded, history collapsed.
    if (sp.getBoolean("NavPanelExpCmd", false))
      expListView.expandGroup(GROUP_COMMANDS);
    if (sp.getBoolean("NavPanelExpFav", true))
      expListView.expandGroup(GROUP_FAVORITES);
    if (groupList.size()>2 && sp.getBoolean("NavPanelExpHst", false))
      expListView.expandGroup(GROUP_HISTORY);
  }


  /**
   * Serves groupList and childList as given, so the rows reflect the collections fillList built
   * for it.
   */
  public static class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Activity context;
    private Map childList;
    private List groupList;
    boolean lightTheme;

    public ExpandableListAdapter(Activity ctx, List groupList, Map childList, boolean light_theme) {
      context = ctx;
      this.childList = childList;
      this.groupList = groupList;
      lightTheme=light_theme;
    }


    public Object getChild(int group_position, int child_position) {
      // Group position is turned into a group id before the child list is looked up.
      List cl=(List)childList.get(groupList.get(group_position));
      return cl.get(child_position);
    }


    public long getChildId(int group_position, int child_position) {
      return child_position;
    }


    public View getChildView(int group_position, final int child_position, boolean isLastChild, View ConvertView, ViewGroup parent) {
      String child_text = (String) getChild(group_position, child_position);
      LayoutInflater inflater = context.getLayoutInflater();

      if (ConvertView == null) {
        ConvertView = inflater.inflate(R.layout.nav_drawer_item, parent, false);
      }

      // Icons are chosen by comparing the position with group ids, valid because position equals
      // id; any other group gets resource 0.
      int resource=0;
      if (group_position==NavDrawer.GROUP_COMMANDS)
        resource = child_position==NavDrawer.COMMAND_FAV_ADD ? R.drawable.ic_favadd: R.drawable.ic_favorg;
      else if (group_position==NavDrawer.GROUP_FAVORITES)
        resource = R.drawable.ic_home;
      else if (group_position==NavDrawer.GROUP_HISTORY)
        resource = R.drawable.ic_history;
      ((ImageView)ConvertView.findViewById(R.id.icon)).setImageResource(resource);

      TextView item = (TextView)ConvertView.findViewById(R.id.title);
      // Child text is parsed as HTML, so history names are encoded beforehand to show characters
      // such as < or & literally.
      item.setText(Html.fromHtml(child_text));

      return ConvertView;
    }


    public int getChildrenCount(int group_position) {
      int id=(Integer)groupList.get(group_position);
      List cl=(List)childList.get(id);
      // A group with no list in the map reports zero children instead of failing.
      return cl==null ? 0:cl.size();
    }


    public Object getGroup(int group_position) {return groupList.get(group_position);}


    public int getGroupCount() {return groupList.size();}


    public long getGroupId(int group_position) {return group_position;}


    public View getGroupView(int group_position, boolean isExpanded, View ConvertView, ViewGroup parent) {

      if (ConvertView == null) {
        LayoutInflater inflater = context.getLayoutInflater();
        ConvertView = inflater.inflate(R.layout.nav_drawer_group, parent, false);
      }

      TextView item = (TextView) ConvertView.findViewById(R.id.groupName);
      // Group ids other than the three known ones leave the recycled view's previous text in
      // place.
      int id=(Integer)getGroup(group_position);
      switch (id) {
        case NavDrawer.GROUP_COMMANDS:
          item.setText(StrF.st(R.string.strFavoritesCommands));
          break;
        case NavDrawer.GROUP_FAVORITES:
          item.setText(StrF.st(R.string.strFavoritesList));
        break;
        case NavDrawer.GROUP_HISTORY:
          item.setText(StrF.st(R.string.strHistoryList));
          break;
      }
      return ConvertView;
    }


    public boolean hasStableIds() {return(true);}


    public boolean isChildSelectable(int group_position, int child_position) {return(true);}
  }

}
