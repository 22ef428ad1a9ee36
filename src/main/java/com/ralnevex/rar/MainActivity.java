/*
 * Main screen of the archiver: it hosts the file list inside a navigation drawer, turns menu
 * choices into calls on the command helpers, and routes every activity result through
 * onCommandResult by request code. The static block loads the native library first, and onCreate
 * shows an error dialog instead of reading files if that load failed. Otherwise onCreate either
 * handles files sent by another app, opens a single file or folder, restores saved state, or just
 * reads the current folder. Results go to ExFile first, and an interstitial ad may hold an OK
 * result and hand it back later. The closeOnDone flag, saved across recreation, makes add and
 * extract results close the app once done.
 */
package com.ralnevex.rar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements Advert.onResult,
DlgFragment.DlgCallback, NavDrawer.Callback {
  /**
   * Created in onCreate before any callback that uses it; all four helpers stay null if onCreate
   * finishes early as a duplicate launcher instance.
   */
  NavDrawer navDrawer;
  FileListViewer listViewer;
  OpenExternalFile openExternal;
  Purchase purchase;

  /**
   * Time of the last Back press that moved back through folder history, compared against the next
   * one to detect rapid presses.
   */
  private long prevBackTime = 0;
  /**
   * Number of consecutive history Back presses less than 2000 ms apart, reset to 0 by any slower
   * press.
   */
  private int quickBackCount = 0;
  /**
   * True only when the activity was started to process files sent from another app, so it finishes
   * after the add or extract dialog is done or cancelled.
   */
  private boolean closeOnDone;

  // Application entry point.
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so the views created afterwards pick it up.
    SystemF.setTheme(this, 1);
    super.onCreate(savedInstanceState);

    // A launcher start that lands on an existing task, which is not root here, would stack a
    // second copy of this screen; finishing it leaves the running instance in front.
    if (!isTaskRoot()) {
      final Intent intent = getIntent();
      if (intent.getFlags() != 0) {
        final String action = intent.getAction();
        if (action != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && action.equals(Intent.ACTION_MAIN)) {
          finish();
          return;
        }
      }
    }
    // Passing false writes the preference defaults only the first time, so values the user has
    // changed are kept.
    PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

    purchase = new Purchase();
    purchase.init(this);

    navDrawer = new NavDrawer(this);
    // The drawer wraps the main layout, so its content view must be set before init() and before
    // the toolbar lookup below.
    setContentView(navDrawer.getContentView(R.layout.activity_main));
    navDrawer.init();

    final Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(tb);
    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeButtonEnabled(true);
    }

    FavoritesAdd.initFavList();
    GetIcon.getInstance().setConfig();

    openExternal = new OpenExternalFile(this);
    listViewer = new FileListViewer(this, openExternal);

    // The flag is set by the static block when the native library fails to load; dialog type 6
    // makes onDlgClick finish the activity.
    if (App.ctx().libLoadError)
      DlgFragment.infoMsg(this, R.string.error, StrF.st(R.string.errlib), 6);
    else {
      // Permission request code 1 is answered in onRequestPermissionsResult, which rereads the
      // folder on grant or shows a closing error on denial.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED)
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

      if (savedInstanceState == null) {
        // Do not repeat the external request when relaunched from recent apps.
        final boolean fromHistory = (getIntent().getFlags()
                                       & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            != 0;

        // Sent files are used only on a fresh start; after recreation the saved state below is
        // restored instead.
        String[] selected = fromHistory ? null : openExternal.getSentFiles();
        if (selected != null && selected.length > 0) {
          // The folder of the first sent file becomes the current folder if it is writable;
          // otherwise the list falls back to its usual folder.
          final String currentDir
              = PathF.removeNameFromPath(selected[0]);
          if (SystemF.isPathWritable(currentDir))
            listViewer.changeDir(currentDir);
          else
            listViewer.readFiles();

          listViewer.setFixedSelection(selected);
          closeOnDone = true;
          // A single archive opens the extract options; anything else, including several archives,
          // opens the add-to-archive dialog in the folder of the first file.
          if (selected.length == 1 && PathF.isArcName(selected[0]))
            CmdExtract.getExtrOpt(this, "", selected);
          else
            CmdAdd.getArcName(this, selected, currentDir);
        } else {
          final String fileToOpen
              = fromHistory ? null : openExternal.getNameToView();
          if (fileToOpen != null) {
            // A folder passed for viewing is browsed directly after its trailing slash is removed;
            // any other path is opened as an archive at its root.
            if ((new File(fileToOpen)).isDirectory())
              listViewer.changeDir(
                  PathF.removeEndSlash(fileToOpen));
            else {
              listViewer.openArchive(fileToOpen, "");
              listViewer.processingExternalOpen = true;
            }
          } else
            listViewer.readFiles();
        }
      } else {
        // These restore calls read what onSaveInstanceState wrote, using the same "closeOnDone"
        // key.
        listViewer.setState(savedInstanceState);
        openExternal.setState(savedInstanceState);
        closeOnDone = savedInstanceState.getBoolean("closeOnDone");
      }
    }
  }

  @Override
  public void onBackPressed() {
    // An open drawer takes the first Back press, then folder history, and only when history is
    // exhausted does the activity close.
    if (navDrawer.isOpen())
      navDrawer.close();
    else if (listViewer.historyBack()) {
      final long cur_time = System.currentTimeMillis();

      // Example: history presses at 0, 1500 and 2800 ms give counts 0, 1, 2, so the next Back
      // press that closes the activity shows the long press hint.
      if (cur_time - prevBackTime < 2000)
        quickBackCount++;
      else
        quickBackCount = 0;
      prevBackTime = cur_time;
    } else {
      if (quickBackCount > 1)
        Hints.showHint(R.string.long_press_to_close, Hints.HINT_LONG_PRESS_TO_CLOSE, 5);
      // Cached archive passwords are dropped whenever the app closes through Back.
      PasswordCache.getInstance().reset();
      super.onBackPressed();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    listViewer.activityPaused();
    GetIcon.getInstance().setDisableBackground(true);
    // The current location is stored in history only when the activity is really finishing, not on
    // a plain pause.
    if (isFinishing())
      listViewer.historyAdd();
    // A pause more than 1000 ms after an external app was started clears the mark, so onResume
    // shows no interstitial for that launch.
    if (openExternal.externalStartedTime != 0
        && System.currentTimeMillis()
                - openExternal.externalStartedTime
            > 1000)
      openExternal.externalStartedTime = 0;
  }

  @Override
  public void onResume() {
    super.onResume();

    listViewer.activityResumed();
    openExternal.deleteOld();

    // Example: external app started at T, pause at T+300 ms keeps the mark, resume at T+8000 ms
    // passes the 5000 ms test and shows the interstitial once, then clears the mark.
    if (openExternal.externalStartedTime != 0
        && System.currentTimeMillis()
                - openExternal.externalStartedTime
            > 5000) {
      Advert.getInstance().doInterstitial(this, 0, 0, null);
      openExternal.externalStartedTime = 0;
    }
    GetIcon.getInstance().setDisableBackground(false);
    Advert.getInstance().load();
  }

  // Cleanup before the instance is destroyed.
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // purchase is still null when onCreate finished early as a duplicate launcher instance,
    // because onDestroy then follows directly.
    if (purchase != null)
      purchase.close(this);
  }

  // Track the Back hard key so that its long press can close the app.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Tracking the Back key is what lets the system deliver onKeyLongPress; a short press still
      // ends in onBackPressed when the key is released.
      event.startTracking();
      result = true;
    } else
      result = super.onKeyDown(keyCode, event);
    return result;
  }

  /**
   * Shared close path for Quit, long Back, dialog type 6 and finished external requests; it clears
   * cached passwords before finishing.
   */
  private void doFinish() {
    PasswordCache.getInstance().reset();
    finish();
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    boolean result;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      doFinish();
      result = true;
    } else
      result = super.onKeyLongPress(keyCode, event);
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_main_actions, menu);
    return true;
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncing the drawer toggle after restore makes its icon match whether the drawer is open.
    navDrawer.mDrawerToggle.syncState();
  }

  @Override
  public void recreate() {
    // The icon loader is told before the activity is rebuilt, for example after settings change in
    // result case 21.
    GetIcon.getInstance().onActivityRecreate();
    super.recreate();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    navDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
  }

  // Select an item from the standard 3 dots menu.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle consumes the home button so it opens or closes the drawer instead of
    // reaching the switch.
    if (navDrawer.mDrawerToggle.onOptionsItemSelected(item))
      return true;
    super.onOptionsItemSelected(item);

    // With no file list loaded, every menu command is ignored but still reported as handled.
    if (listViewer.fileList == null)
      return true;

    String msg;
    switch (item.getItemId()) {
      case R.id.add:
        // Adding is refused while browsing inside an archive; outside one, autoSelectAll(false)
        // prepares the selection passed to the add dialog.
        if (listViewer.arcMode)
          Toast.makeText(this, R.string.not_avail, Toast.LENGTH_SHORT).show();
        else {
          listViewer.autoSelectAll(false);
          CmdAdd.getArcName(
              this, listViewer.getSelected(true), listViewer.getDir());
        }
        break;

      case R.id.extract:
        listViewer.autoSelectAll(true);
        CmdExtract.getExtrOpt(
            this, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
        break;

      case R.id.extract_here:
        listViewer.autoSelectAll(true);
        CmdExtract.doOptExtract(this, listViewer.getArcName(), "",
            listViewer.getSelected(listViewer.arcMode), null);
        break;

      case R.id.delete:
        // Inside an archive only formats 0 and 1 allow deletion; outside one, the current folder
        // must pass the writable check, which shows its own message on failure.
        if ((listViewer.arcMode
             ? listViewer.arcInfo.arcFormat != 0
                && listViewer.arcInfo.arcFormat != 1
             : false))
          DlgFragment.infoMsg(this, R.string.unsupported, StrF.st(R.string.arc_unsupported), 4);
        else if (ExternalCard.isPathWritableInfo(this,
                     listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir))
          CmdDelete.askDelete(this, listViewer);
        break;

      case R.id.repair:
        // The same format rule as delete applies to repair, without the writable check.
        if ((listViewer.arcMode
             ? listViewer.arcInfo.arcFormat != 0
                && listViewer.arcInfo.arcFormat != 1
             : false))
          DlgFragment.infoMsg(this, R.string.unsupported, StrF.st(R.string.arc_unsupported), 4);
        else
          CmdRepair.askRepair(this, listViewer);
        break;

      case R.id.test:
        // An empty command object is sent with operation type 7 to the background command
        // activity; request code 18 has no case in onCommandResult.
        final LibCmdData cmddata = new LibCmdData();

        final Intent intent = new Intent(this, BackgroundCommand.class);
        intent.putExtra("cmdoptype", 7);
        intent.putExtra("cmddata", cmddata);
        startActivityForResult(intent, 18);
        break;

      case R.id.open_external:
        listViewer.openExternal.sendFiles(listViewer.getArcName(),
            listViewer.getArcDir(), listViewer.getSelected(false));
        break;

      case R.id.info:
        if (listViewer.arcMode)
          InfoArchive.showInfo(this, listViewer.getArcName(), listViewer.arcInfo);
        else {
          listViewer.autoSelectAll(false);
          InfoFiles.showInfo(this, listViewer.getSelected(false));
        }
        break;

      case R.id.purchase:
        msg = StrF.st(R.string.purch_not_avail);
        StringBuilder extResponse = new StringBuilder();

        // makePurchase fills extResponse with extra detail on failure; example: a response "X"
        // gives the toast "X. " followed by the not-available text and a period, while an empty
        // one shows only that text.
        boolean success = purchase.makePurchase(this, extResponse);
        if (!success)
          Toast.makeText(this,
              extResponse.length() > 0 ? extResponse + ". " + msg + "." : msg,
              Toast.LENGTH_SHORT).show();
        break;

      case R.id.settings:
        startActivityForResult(new Intent(this, SettingsActivity.class), 21);
        break;

      case R.id.help:
        final Intent helpIntent = new Intent(this, Help.class);
        helpIntent.putExtra("helptopic", "contents.html");
        startActivity(helpIntent);
        break;

      case R.id.quit:
        doFinish();
        break;

      case R.id.back_from_clipboard:
        // Leaving clipboard mode needs the menu rebuilt, which onPrepareOptionsMenu does by
        // swapping item visibility.
        Clipboard.getInstance().showToolbar = false;
        supportInvalidateOptionsMenu();
        break;

      case R.id.paste:
        ContextMenu.doPaste(this, listViewer);
        break;

      default:
        break;
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Clipboard mode hides every normal command and shows only Back from clipboard and Paste.
    final boolean isClipboardMode = Clipboard.getInstance().showToolbar;
    final int[] toHide = {R.id.add, R.id.extract, R.id.extract_here, R.id.delete,
        R.id.repair, R.id.test, R.id.purchase, R.id.settings, R.id.help,
        R.id.quit, R.id.open_external, R.id.info};
    for (final int i : toHide)
      menu.findItem(i).setVisible(!isClipboardMode);

    final int[] toShow = {R.id.back_from_clipboard, R.id.paste};
    for (final int i : toShow)
      menu.findItem(i).setVisible(isClipboardMode);

    if (isClipboardMode)
      menu.findItem(R.id.paste).setTitle(Clipboard.getInstance().getPasteTitle());

    // The purchase item is hidden last, so it stays hidden when ads are already disabled or the
    // purchase service is missing, whatever the clipboard mode.
    if (Advert.getInstance().areAdsDisabled() || !purchase.isServiceAvailable())
      menu.findItem(R.id.purchase).setVisible(false);

    return true;
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    listViewer.saveState(state);
    openExternal.saveState(state);
    state.putBoolean("closeOnDone", closeOnDone);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // ExFile gets the first chance at each result and returns true when it consumed it; all others
    // go to onCommandResult.
    if (!ExFile.onActivityResult(this, requestCode, resultCode, intent))
      onCommandResult(requestCode, resultCode, intent);
  }

  // Process operations results.
  @Override
  public void onCommandResult(int requestCode, int resultCode,
      Intent intent) {
    switch (requestCode) {
      // Add options result: OK stops file watching before the add starts; cancel closes the app
      // when it was started for sent files.
      case 1:
        if (resultCode == RESULT_OK) {
          listViewer.stopFileWatching();
          CmdAdd.doOptAdd(this, listViewer, intent);
        } else if (closeOnDone)
          doFinish();
        listViewer.autoUnselectAll();
        break;

      // Extract options result, handled like add; the unselect waits for a loaded file list
      // because the app may be closing.
      case 2:
        if (resultCode == RESULT_OK) {
          listViewer.stopFileWatching();
          CmdExtract.doOptExtract(this, listViewer.getArcName(), listViewer.getArcDir(),
              listViewer.getSelected(listViewer.arcMode), intent);
        } else if (closeOnDone)
          doFinish();

        if (listViewer.fileList != null)
          listViewer.autoUnselectAll();
        break;

      case 4:
        // When the interstitial holds the result, this branch runs again once the ad closes.
        if (resultCode == RESULT_OK
            && Advert.getInstance().doInterstitial(
                this, requestCode, resultCode, intent))
          break;
        update(false, true);

        // After an archive is created, the list moves to its folder and highlights it; a notice
        // appears once when it lands in the external card home folder and the card is not fully
        // writable.
        if (resultCode == RESULT_OK && intent != null) {
          final String arcName = intent.getStringExtra("arcname");
          if (arcName != null) {
            if (!ExternalCard.isEntireCardWritable()
                && ExternalCard.isExtCardHomeFolder(arcName))
              OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);

            final String currentDir = PathF.removeNameFromPath(arcName);
            if (!currentDir.equals(listViewer.curDir))
              listViewer.changeDir(currentDir);
            listViewer.goTo(arcName);
          }
        }
        if (closeOnDone)
          doFinish();
        break;

      // Extraction result, with the same interstitial deferral as case 4; a missing intent only
      // rereads the list.
      case 5:
        if (intent != null) {
          if (resultCode == RESULT_OK
              && Advert.getInstance().doInterstitial(
                  this, requestCode, resultCode, intent))
            break;

          final String destPath = intent.getStringExtra("destpath");
          final boolean dispExtr = intent.getBooleanExtra("dispextr", true);
          if (destPath != null && !ExternalCard.isEntireCardWritable()
              && ExternalCard.isExtCardHomeFolder(destPath))
            OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);

          // When extracted files are to be shown, the list moves to the destination, with a toast
          // only if that is a new folder and the app is not about to close; a "*" goto name means
          // no single file to highlight.
          if (dispExtr && destPath != null) {
            if (!destPath.equals(listViewer.curDir) && !closeOnDone)
              Toast.makeText(this, String.format(StrF.st(R.string.dest_path),
                                                 destPath),
                  Toast.LENGTH_SHORT)
                  .show();
            listViewer.changeDir(destPath);

            final String gotoName = intent.getStringExtra("gotoname");
            if (gotoName != null && !gotoName.equals("*"))
              listViewer.goTo(PathF.pointToName(gotoName));
          } else {
            update(true, false);
            if (destPath != null)
              listViewer.goTo(PathF.pointToName(destPath));
          }
        } else
          update(true, false);

        if (closeOnDone)
          doFinish();
        break;

      // Result codes 6 and 7 use the same interstitial deferral; 6 only clears the selection and 7
      // refreshes the list.
      case 6:
        if (resultCode == RESULT_OK
            && Advert.getInstance().doInterstitial(
                this, requestCode, resultCode, intent))
          break;
        listViewer.autoUnselectAll();
        break;

      case 7:
        if (resultCode == RESULT_OK
            && Advert.getInstance().doInterstitial(
                this, requestCode, resultCode, intent))
          break;
        update(false, true);
        break;

      case 16:
        // Repair confirmation: OK stops file watching and repairs; cancel clears the selection.
        if (resultCode == RESULT_OK) {
          listViewer.stopFileWatching();
          CmdRepair.doRepair(this, listViewer);
        } else
          listViewer.autoUnselectAll();
        break;

      case 19:
        // A folder is created on disk only outside an archive; inside one, the list is just
        // refreshed and moved to the new name.
        if (resultCode == RESULT_OK) {
          final String folderName = intent.getStringExtra("foldername");
          if (!listViewer.arcMode)
            NewFolder.createFileFolder(this, folderName);
          update(true, true);
          listViewer.goTo(PathF.pointToName(folderName));
        }
        break;

      case 22:
        if (resultCode == RESULT_OK) {
          final String newName = intent.getStringExtra("fname");
          update(false, true);
          listViewer.goTo(newName);
        } else
          listViewer.autoUnselectAll();
        break;

      case 8:
        if (resultCode == RESULT_OK)
          listViewer.openArchiveComplete(intent);
        break;

      // The list is refreshed even on cancel; on OK it moves to the folder of the returned archive
      // and highlights it.
      case 17:
        update(true, true);
        if (resultCode == RESULT_OK) {
          final String newName = intent.getStringExtra("arcname");
          if (newName != null) {
            if (!ExternalCard.isEntireCardWritable()
                && ExternalCard.isExtCardHomeFolder(newName))
              OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);
            final String currentDir = PathF.removeNameFromPath(newName);
            if (!currentDir.equals(listViewer.curDir))
              listViewer.changeDir(currentDir);
            listViewer.goTo(newName);
          }
        }
        break;

      // Settings result: the activity is rebuilt with the new theme, and histories turned off in
      // settings are overwritten with empty lists.
      case 21:
        listViewer.update(false, true);
        recreate();

        final SharedPreferences sharedPref = SystemF.getSharedPref();
        if (!sharedPref.getBoolean("prefs_archistory", true)) {
          final SharedPreferences.Editor editor = sharedPref.edit();
          SystemF.prefStringsSave(editor, "ArcHistory",
              new ArrayList<String>());
          editor.apply();
        }
        if (!sharedPref.getBoolean("prefs_extr_folder_history", true)) {
          final SharedPreferences.Editor editor = sharedPref.edit();
          SystemF.prefStringsSave(editor, "ExtrPathHistory",
              new ArrayList<String>());
          editor.apply();
        }
        GetIcon.getInstance().setConfig();
        break;

      case 20: {
        // Results other than OK and CANCELED are ignored; an OK held by the interstitial comes
        // back here once the ad closes.
        if (resultCode == RESULT_OK
                && Advert.getInstance().doInterstitial(
                    this, requestCode, resultCode, intent)
            || resultCode != RESULT_OK && resultCode != RESULT_CANCELED)
          break;

        // This runs for CANCELED as well as OK, so the extras are read in both cases.
        final String destPath = intent.getStringExtra("destpath");
        if (destPath != null && !ExternalCard.isEntireCardWritable()
            && ExternalCard.isExtCardHomeFolder(destPath))
          OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);

        update(false, true);
        final String fileName = intent.getStringExtra("fname");
        if (fileName != null)
          listViewer.goTo(fileName);
        break;
      }

      case 15:
        if (resultCode == RESULT_OK) {
          openExternal.doOpen();
        }
        break;

      case 24:
        if (resultCode == RESULT_OK) {
          openExternal.doSend(null);
        }
        break;

      // Result codes 15 and 24 finish an open or send with an external app, and 27 moves the list
      // to a chosen folder.
      case 27:
        if (resultCode == RESULT_OK) {
          final String folderName = intent.getStringExtra("foldername");
          if (folderName != null)
            listViewer.changeDir(folderName);
        }
        break;

      case 25:
        if (resultCode == RESULT_OK) {
          final String newName = intent.getStringExtra("fname");
          if (newName != null) {
            listViewer.update(true, true);
            listViewer.goTo(newName);
          }
        }
        // Selection is cleared whether or not the rename succeeded.
        listViewer.autoUnselectAll();
        break;

      case 30:
        if (resultCode == RESULT_OK) {
          final String newName = intent.getStringExtra("arcname");
          final String foldername = intent.getStringExtra("foldername");
          // Without an archive name, the returned folder is browsed as a plain folder.
          if (newName != null)
            listViewer.openArchive(newName, foldername);
          else
            listViewer.changeDir(foldername);
        }
        break;

      case 29:
        if (resultCode == RESULT_OK) {
          // The returned mask selects or unselects matching list items, according to the
          // maskselect extra, which defaults to select.
          final String mask = intent.getStringExtra("resstr");
          final boolean select = intent.getBooleanExtra("maskselect", true);
          SelectionMenu.maskSelect(listViewer, mask, select);
        }
        break;

      case 37:
        // OK marks the no-ads purchase as present; any other result shows the error text from the
        // intent only if it is not empty.
        if (resultCode == RESULT_OK) {
          Toast.makeText(this, R.string.purch_begin, Toast.LENGTH_SHORT).show();
          Advert.getInstance().purchase = Advert.PURCHASE_NOADS.PRESENT;
        } else {
          final String sError = Purchase.getErrorStringFromIntent(intent);
          if (!sError.isEmpty())
            Toast.makeText(this, sError, Toast.LENGTH_SHORT).show();
        }
        break;

      default:
        break;
    }
  }

  @Override
  public void onDlgClick(int type, int which) {
    // Dialog type 2 is the delete confirmation: the positive button deletes the selection, any
    // other button clears it.
    if (type == 2) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        listViewer.stopFileWatching();
        CmdDelete.doDelete(this, listViewer.getArcName(), listViewer.getSelected(listViewer.arcMode));
      } else
        listViewer.autoUnselectAll();
    }
    // Type 6 is used by the native library error and the storage permission error, so either
    // dialog closes the app.
    if (type == 6)
      doFinish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // An empty result array, as when the request is interrupted, is treated like a denial and
        // shows the closing error dialog.
        if (grantResults.length != 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          listViewer.readFiles();
        else
          DlgFragment.infoMsg(this, R.string.error,
              StrF.st(R.string.none_partition_writable), 6);
        break;
      }
    }
  }

  /**
   * Thin wrapper so command helpers and result handlers can refresh the list through the activity.
   */
  public void update(boolean reread, boolean goToChanged) {
    listViewer.update(reread, goToChanged);
  }

  @Override
  public void navigationEvent(int type, int index, String path) {
    // Drawer selections are forwarded unchanged to the list viewer, which does the navigation.
    listViewer.navigationEvent(type, index, path);
  }

  static {
    // The native library loads once when the class is first loaded, before onCreate; a failure
    // sets the flag checked in onCreate instead of crashing.
    try {
      System.loadLibrary("ralnevex_rar");
    } catch (final UnsatisfiedLinkError e) {
      App.ctx().libLoadError = true;
    }
  }
}
