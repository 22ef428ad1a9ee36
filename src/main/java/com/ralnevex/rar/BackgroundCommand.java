/*
 * Hosts one long-running command, whose opType comes from the launching intent, and shows its
 * progress, message log and final reports. The work lives in a BackgroundFragment kept under the
 * tag "BckTask", so the message lists, error count and timing survive when the activity is
 * recreated. On first creation the activity either asks ExFile for elevated access or adds the
 * fragment with the command arguments. The public methods here update the progress views, the log,
 * the close state and the reports. While the activity is not in the foreground, the notify methods
 * update a notification, and the reports are deferred to onResume.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class BackgroundCommand extends AppCompatActivity implements DlgFragment.DlgCallback {
    /**
     * Read from the "cmdoptype" extra and never changed. 7 picks the benchmark layout and thread
     * spinner, 5 shows a bare number instead of a progress bar, and 8, 9 and 10 only change the
     * title.
     */
    int opType;
    BackgroundFragment retainedFragment;
    private BackgroundNotify notify;
    private ArrayAdapter listAdapter;
    /**
     * Counts cancel attempts from back, outside touch and the cancel button. The first attempt
     * cancels the operation and a later one closes the activity.
     */
    private int cancelCount;
    private static final String FRAGMENT_TAG = "BckTask";
    private static final String DONE_TAG = "done";
    /**
     * True only between onResume and onPause. It decides whether the notify methods act and
     * whether the report dialogs are shown now or deferred.
     */
    boolean active = false;
    /**
     * The two OnResume flags record a report that arrived while the activity was inactive.
     * onResume replays that report with alreadyReported set to true, so the elapsed time already
     * stored is not measured again.
     */
    boolean showTime, reportTestSuccessOnResume =false, reportTimeOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views inflated afterwards use it.
        SystemF.setTheme(this, 2);
        super.onCreate(savedInstanceState);

        notify = new BackgroundNotify(this);
        Intent intent = getIntent();
        opType = intent.getIntExtra("cmdoptype",0);
        if (opType == 7) {
            setContentView(R.layout.backgrbench);
            setTitle(StrF.st(R.string.bch_title));
            setThreadsSpinner();
        } else {
            setContentView(R.layout.backgr);
        }

        setFinishOnTouchOutside(false);
        setSleepMode(true);

        // The restored title matters because the titles below are set only when no fragment exists
        // yet.
        if (savedInstanceState!=null)
            setTitle(savedInstanceState.getString("Title"));

        // A fragment already registered under the tag means the activity was recreated while the
        // operation it started still holds its state. The branch below, which builds a new
        // fragment, runs only when none is found.
        retainedFragment = (BackgroundFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (retainedFragment == null) {
            cancelCount = 0;
            // Resets the progress views to zero for a fresh run.
            onProgressUpdate(0);
            retainedFragment = new BackgroundFragment();
            retainedFragment.msgList = new ArrayList<String>();
            retainedFragment.msgCodes = new ArrayList<Integer>();

            LibCmdData originalCmdData = intent.getParcelableExtra("cmddata");
            // showTime is taken from the command data only on this first-creation path.
            showTime = originalCmdData.showTime;

            if (opType == 5) {
                setTitle(R.string.sf_testarchive);
                ActionBar actionBar= getSupportActionBar();
                if (actionBar!=null)
                    actionBar.setSubtitle(PathF.pointToName(originalCmdData.arcName));
                ((TextView) findViewById(R.id.closelabel)).setText(R.string.bck_allproc);
            }

            // Set dialog title, that valid for some operations only.
            if (opType == 8) setTitle(R.string.ma_abs);
            if (opType == 9) setTitle(R.string.ma_optimize);
            if (opType == 10) setTitle(R.string.ma_rebuild);

            // Which path is checked for elevation depends on opType. Types 1 and 9 check arcName,
            // types 2, 8 and 6 check destPath, and type 4 checks arcName, or fileNames when
            // arcName is empty. When elevation is requested with code 33, processing is not
            // started here.
            if ((opType == 1 || opType == 9) && ExFile.requireElevation(originalCmdData.arcName)
            || (opType == 2 || opType == 8 || opType == 6) && ExFile.requireElevation(originalCmdData.destPath)
            || opType == 4 && ((!originalCmdData.arcName.isEmpty() && ExFile.requireElevation(originalCmdData.arcName)) ||
            originalCmdData.arcName.isEmpty() && ExFile.requireElevation(originalCmdData.fileNames))
                    ) ExFile.elevate(this,33);
            else startProcessing();
        } else if (retainedFragment.isDone()) {
            // Backgrounded operation is already done.
            setCloseState();
        }

        ListView protocolListView = (ListView) findViewById(R.id.messages);
        listAdapter = new ArrayAdapter(this, R.layout.proto_item);

        // Ensures the lists exist before the adapter is filled, so a recreated activity shows the
        // messages collected so far.
        if (retainedFragment.msgList == null) {
            retainedFragment.msgList = new ArrayList<String>();
            retainedFragment.msgCodes = new ArrayList<Integer>();
        }
        listAdapter.addAll(retainedFragment.msgList);
        protocolListView.setAdapter(listAdapter);
    }

    /**
     * The command data is copied into the fragment arguments together with opType. commitNow adds
     * the fragment, which has no view container, synchronously under FRAGMENT_TAG, so a later
     * findFragmentByTag finds it.
     */
    public void startProcessing() {
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putInt("cmdoptype", opType);
        bundle.putParcelable("cmddata", (LibCmdData)intent.getParcelableExtra("cmddata"));
        retainedFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(retainedFragment, FRAGMENT_TAG).commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any notification posted in onPause now that the dialog itself is visible.
        notify.delete();
        active = true;
        if (reportTestSuccessOnResume) {
            reportTestSuccess(true);
            reportTestSuccessOnResume = false;
        }
        if (reportTimeOnResume) {
            reportTime(true);
            reportTimeOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        // A notification is posted only while the work is still running, not after it has
        // finished.
        if (retainedFragment.isRunning())
            notify.add(opType);
    }

    /**
     * Items are "\t1" to "\tN", where N is the CPU count, and the listener strips the leading
     * whitespace again before parsing. With 4 CPUs, index 3 selects "\t4", which is the maximum.
     */
    private void setThreadsSpinner() {
        Spinner threadsSpinner=(Spinner)findViewById(R.id.threads);
        ArrayList<String> spinnerItems = new ArrayList<String>();
        int maxThreads = SystemF.getCpuNumber();
        for (int i=1;i<=maxThreads;i++)
            spinnerItems.add("\t"+String.valueOf(i));
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        threadsSpinner.setAdapter(adapter);

        // Select the maximum number of threads.
        threadsSpinner.setSelection(maxThreads-1);

        threadsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent,View view,int pos,long id) {
                // Changes are ignored unless the benchmark is running. An unparsable item keeps
                // the current count. A different count sets benchRestart and cancels the current
                // run, with the fragment's cancel counter reset.
                if (retainedFragment.isRunning()) {
                    String selected = ((String)parent.getItemAtPosition(pos)).replaceAll("^[ \t]+","");
                    int newThreads = retainedFragment.cmdData.threads;
                    try {
                        newThreads = Integer.valueOf(selected);
                    } catch (NumberFormatException ignored) {
                    }
                    if (newThreads != retainedFragment.cmdData.threads) {
                        // Restart the benchmark with the new number of threads.
                        retainedFragment.cmdData.threads = newThreads;
                        TextView textComplete=(TextView) findViewById(R.id.complete);
                        textComplete.setTypeface(null,android.graphics.Typeface.NORMAL);
                        textComplete.setText(R.string.bck_looking);
                        ((TextView) findViewById(R.id.msprocessed)).setText(R.string.bck_looking);
                        retainedFragment.benchRestart = true;
                        retainedFragment.cancelCount = 0;
                        retainedFragment.cancel();
                    }
                }
            }
            public void onNothingSelected(AdapterView parent) {}
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Title", (String)getTitle());
    }

    @Override
    public void onBackPressed() {
        // The first back press only cancels, and the second falls through to the default back
        // handling.
        cancelCount++;
        if (cancelCount==1)
            cancelling();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including recreation.
        if (retainedFragment!=null)
            retainedFragment.api.clean();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled=true;

        // The counter is incremented only for ACTION_OUTSIDE events. Only the first such touch
        // cancels, and later ones get the default handling.
        if (event.getAction()==MotionEvent.ACTION_OUTSIDE && ++cancelCount == 1)
            cancelling();
        else
            handled=super.onTouchEvent(event);
        return handled;
    }

    public void btnhelp_clicked(View view) {
        if (opType == 7) {
            Intent helpintent = new Intent(this, Help.class);
            helpintent.putExtra("helptopic", "benchmark.html");
            startActivity(helpintent);
        }
    }


    /**
     * cancelling runs on every click. Once the count passes 1, the click also finishes the
     * activity.
     */
    public void btncancel_clicked(View view) {
        cancelling();
        cancelCount++;
        if (cancelCount>1) // Repeated cancel clicks close the activity.
            finish();
    }

    public void btnbackground_clicked(View view) {
        Object tag=view.getTag();
        // setCloseState sets DONE_TAG only when errors occurred. The button then copies all
        // messages, joined by newlines, to the clipboard instead of moving the task to the back.
        if (tag instanceof String && tag.equals(DONE_TAG)) {
            Toast.makeText(this, R.string.ui_copied, Toast.LENGTH_SHORT).show();
            StringBuilder data=new StringBuilder();
            for (String s:retainedFragment.msgList)
                data.append(s+"\n");
            SystemF.copyToClipboard(data.toString());
        } else
            moveTaskToBack(true);
    }

    private void cancelling() {
        // Clearing showTime stops reportTime from showing a time dialog after a cancel.
        showTime = false;
        if (!retainedFragment.isDone())
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    String message;
                    if (retainedFragment.isRunning()) {
                        TextView textClose = (TextView) findViewById(R.id.closelabel);
                        message = String.format(StrF.st(R.string.bck_cancel), StrF.st(opType==7 ? R.string.ui_close:R.string.sf_process));
                        textClose.setTypeface(null, android.graphics.Typeface.BOLD);
                        textClose.setText(message);
                    }
                }
            }, 1000);

        retainedFragment.cancel();
    }

    /**
     * Benchmarks have no progress views. For type 5 the value is shown as a plain number.
     * Otherwise the bar is scaled, so with a max of 1000 and progress 37 it shows 370.
     */
    public void onProgressUpdate(int progress) {
        if (opType != 7) {
            TextView percent = (TextView) findViewById(R.id.percent);
            if (opType == 5)
                percent.setText(Integer.toString(progress));
            else {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
                progressBar.setProgress(progressBar.getMax() * progress / 100);
                percent.setText(Integer.toString(progress) + "%");
            }
        }
    }

        /**
         * Errors are counted even when the message is dropped. From 33 entries on, similar runs
         * are collapsed first. At exactly 100 entries the message is replaced by the limit notice,
         * and above that the call returns without refreshing the views. A null message only
         * refreshes the list and the error count. On OutOfMemoryError both lists are emptied.
         */
        void addMessage(int code,ArrayList<String> msgList,ArrayList<Integer> msgCodes,String message,boolean error) {
        try {
            if (error)
                retainedFragment.errCount++;

            if (msgList.size() >= 33)
                removeSimilarMessages(msgList, msgCodes);
            if (msgList.size() >= 100)
                if (msgList.size() == 100)
                    message = StrF.st(R.string.bck_msglist_limit);
                else
                    return;
            if (message != null) {
                msgList.add(message); // Preserve list not exceeding 101 items.
                msgCodes.add(code);
            }

            listAdapter.clear();
            listAdapter.addAll(msgList);
            listAdapter.notifyDataSetChanged();
            TextView textErrors = (TextView) findViewById(R.id.errcount);
            textErrors.setText(String.format(StrF.st(R.string.bck_errcount), retainedFragment.errCount));
        } catch(OutOfMemoryError e) {
            msgList.clear();
            msgCodes.clear();
            System.gc();
        }
    }

    // Collapse runs of messages with the same code, starting from the third one in a row.
    private void removeSimilarMessages(ArrayList<String> msgList,ArrayList<Integer> msgCodes) {
        boolean similarFound=false;
        int sysErrMsg=Messages.UIERROR_SYSERRMSG.ordinal();
        // The last entry is never examined. For example, the codes A,A,A,A,B become A,A,"...
        // similar",B. Position 2 is replaced, position 3 is removed and pos is stepped back, and
        // the loop then stops at size-1.
        for (int pos=2; pos<msgList.size()-1; pos++) {
            int pCode=msgCodes.get(pos-1), ppCode=msgCodes.get(pos-2);
            int code=msgCodes.get(pos);
            // Entries with code -1 and system error messages themselves are never collapsed.
            if (code==-1 || code==sysErrMsg || ppCode!=code || pCode!=code && pCode!=sysErrMsg) // A system error message between similar messages is allowed.
                similarFound =false;
            else {
                if (!similarFound) {
                    similarFound=true;
                    msgList.set(pos, "... " + StrF.st(R.string.bch_similar));
                } else {
                    msgList.remove(pos);
                    msgCodes.remove(pos);
                    pos--;
                }
                // A system error message that follows a collapsed entry is dropped along with it.
                if (pos+1<msgList.size() && msgCodes.get(pos+1)==sysErrMsg) {
                    msgList.remove(pos + 1);
                    msgCodes.remove(pos + 1);
                }
            }
        }
    }

    /**
     * Puts the dialog into its finished state. The progress shows 100 except for type 5, and the
     * cancel button now reads close. The background button is disabled when there were no errors,
     * and otherwise turns into a copy button.
     */
    private void setCloseState() {
        if (opType != 5)
            onProgressUpdate(100);
        TextView textClose=(TextView)findViewById(R.id.closelabel);
        textClose.setText(Html.fromHtml("<b>"+StrF.st(R.string.bck_processing)+"</b>"));

        Button cancelButton=(Button)findViewById(R.id.btncancel);
        cancelButton.setText(R.string.ui_close);

        Button backgroundButton=(Button)findViewById(R.id.btnbackground);
        if (retainedFragment.errCount==0)
            backgroundButton.setEnabled(false);
        else {
            backgroundButton.setText(R.string.ui_copy);
            backgroundButton.setTag(DONE_TAG);
        }
    }

    /**
     * The activity finishes directly when there are no messages, or when type 1 or 9 ended without
     * errors, unless reportTime shows or defers a dialog. In every other case it stays open in the
     * close state.
     */
    public void requestClose() {
        setSleepMode(false);
        // Do not finish if the time report is shown.
        if (retainedFragment.msgList.isEmpty() || (opType == 1 || opType==9) && retainedFragment.errCount == 0) {
            if (!reportTime(false))
                finish();
        } else
            setCloseState();
    }

    // Returns true if the time is reported now or postponed until resume.
    boolean reportTime(boolean alreadyReported) {
        if (showTime) {
            notify.delete();
            if (!alreadyReported)
                retainedFragment.timeSpent = System.currentTimeMillis() - retainedFragment.startTime;
            if (!active) {
                reportTimeOnResume = true;
            } else {
                DlgFragment.infoMsg(this, R.string.bck_benchmark, String.format(StrF.st(R.string.bch_timespent), ((float) retainedFragment.timeSpent) / 1000), 3);
            }
        }
        return showTime;
    }


    /**
     * Unlike reportTime, this report does not depend on showTime. It is shown as a type 1 dialog,
     * or deferred until onResume.
     */
    public void reportTestSuccess(boolean alreadyReported) {
        notify.delete();
        if (!alreadyReported)
            retainedFragment.timeSpent = System.currentTimeMillis() - retainedFragment.startTime;
        setSleepMode(false);
        if (!active) {
            reportTestSuccessOnResume = true;
        } else {
                DlgFragment.infoMsg(this, R.string.bth_test, StrF.st(R.string.bth_testok)+"\n\n"+String.format(StrF.st(R.string.bch_timespent),
                        ((float) retainedFragment.timeSpent )/1000), 1);
        }
    }

    @Override
    public void onDlgClick(int dialogType, int clickedButton) {
        // Types 3 and 1 are the time and test reports. Closing one of them finishes the activity
        // with RESULT_OK and "rarx" set to 0. Any other dialog result is forwarded to the
        // fragment's api.
        if (dialogType == 3 || dialogType == 1) {
            Intent mIntent=new Intent();
            mIntent.putExtra("rarx",0);
            setResult(RESULT_OK,mIntent);
            this.finish();
        }
        else
            retainedFragment.api.onDlgClick(dialogType,clickedButton);
    }

    // Notifications, shown if the activity is not in foreground.
    public void notifyUpdate() {
        // The notification methods do nothing while the activity is in the foreground or before
        // notify exists.
        if (!active && notify!=null)
            notify.update();
    }

    // Notifications, shown if the activity is not in foreground.
    public void notifyProgress(int percent) {
        if (!active && notify!=null)
            notify.progress(percent);
    }

    public void notifyComplete() {
        if (!active && notify!=null)
            notify.complete();
    }

    private void setSleepMode(boolean add) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to ExFile, which handles the elevation requested in onCreate with
        // code 33.
        ExFile.onActivityResult(this,requestCode,resultCode,data);
    }
}
