/*
 * Connects a long-running operation on a non-UI thread to the screen. Progress, message and title
 * calls post their view updates with runOnUiThread and re-check `hostActivity` there, because the
 * activity can close in between. Question calls start a dialog activity through the host fragment,
 * then block on `queue` until `onActivityResult` or `onDlgClick` posts an answer string. Before
 * touching the activity, most calls wait in `waitIfInBackground` until one is attached, and they
 * drop any held wake lock for as long as they wait or block.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

public class BackgroundAPI
{
    /**
     * Set by `startArchiveTitle`, and read by `totalProgress` to decide whether group-wide sizes
     * replace the per-operation ones.
     */
    int currentCommand;
    /**
     * Used only when `currentCommand` is 65 and `groupTotalAddSize` is nonzero; the processed
     * offset is added to each reported `processed` value.
     */
    long groupTotalAddSize,groupProcessedAddSize;
    /**
     * Keeps the first name reported with `R.string.extr_process`; it is set once and never
     * overwritten while it is non-null.
     */
    String firstExtracted;
    /**
     * Archive headers are only written into the message list when this is greater than 1.
     */
    int totalArcNumber;
    /**
     * Name of the archive most recently written as a message header; starts empty so the first
     * real archive name differs from it.
     */
    String lastMsgArcName="";
    /**
     * Count of archive headers written so far; it decides whether a blank separator goes before
     * the next header.
     */
    int msgArcNameCount;
    String savedTitle;
    /**
     * Null whenever this object holds no lock, so `wakeLock!=null && wakeLock.isHeld()` tells
     * whether to restore a lock after blocking.
     */
    PowerManager.WakeLock wakeLock=null;


    /**
     * Carries answer strings from UI callbacks to the thread blocked in `queueTake`; `put` blocks
     * once 20 answers are waiting.
     */
    final ArrayBlockingQueue queue=new ArrayBlockingQueue<String>(20);


    /**
     * If the thread is interrupted while the queue is full, the answer is silently dropped.
     */
    void postResult(String str)
    {
        try
        {
            queue.put(str);
        }
        catch (InterruptedException e) { }
    }


    /**
     * Sticky choices from `askReplace`: once either is set, every later replace prompt is answered
     * without showing a dialog.
     */
    private boolean autorenameAll,cancelAll;
    /**
     * Filled by `onActivityResult` for request 10, copied out by `getPassword`, and zeroed by
     * `clean`.
     */
    private char[] pswResult;
    BackgroundFragment host;


    BackgroundAPI(BackgroundFragment _host)
    {
        host=_host;
    }


    /**
     * Both values are clamped and scaled so the ratio survives the percent calculation. Example:
     * processed 0x30000000 and total 0x40000000 are each divided by 0x1000 once, giving 0x30000
     * and 0x40000 (75%).
     */
    @SuppressWarnings("unused")
    public void totalProgress(final long processed,final long total)
    {
        if (host.hostActivity!=null)
        {
            long shownProcessed=processed;
            long shownTotal=total;
            // Example: for command 65, an operation at 10 of 100 with group values 1000 and 400 is
            // shown as 410 of 1000.
            if (groupTotalAddSize!=0 && currentCommand==65)
            {
                shownTotal=groupTotalAddSize;
                shownProcessed+=groupProcessedAddSize;
            }

            // Keeps the shown value from going past the total, even when the group offset pushes
            // the sum above it.
            if (shownProcessed>shownTotal)
                shownProcessed=shownTotal;

            // Scale values to avoid integer overflow, necessary to calculate percent.
            while (shownProcessed>0x10000000 || shownTotal>0x10000000)
            {
                shownProcessed/=0x1000;
                shownTotal/=0x1000;
            }

            // The bound of 0x10000000 means each value is at most 268435456 when passed on.
            final int percent=MixF.toPercent(shownProcessed,shownTotal);
            host.bckTask.totalProgress(percent);

            if (host.hostActivity!=null) // Can become null meanwhile.
                host.hostActivity.notifyProgress(percent);
        }
    }



    /**
     * With `error` set, only the bold error text is shown. Otherwise the current speed is shown
     * only when it is positive, and the maximum only when both speeds are positive. Elapsed time
     * and the processed size divided by 0x100000 are always refreshed.
     */
    @SuppressWarnings("unused")
    public void benchmarkProgress(final long processedSize,final long speedKB,
            final long maxSpeedKB, final boolean error)
    {
        if (host.hostActivity!=null)
        {
            host.hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (host.hostActivity==null) // Can be null if the activity has closed.
                        return;
                    if (error)
                    {
                        TextView errorText=(TextView)host.hostActivity.findViewById(R.id.complete);
                        errorText.setTypeface(null,Typeface.BOLD);
                        errorText.setText(StrF.st(R.string.bch_error));
                    }
                    else
                    {
                        if (speedKB>0)
                        {
                            ((TextView)host.hostActivity.findViewById(R.id.benchmarkSpeedCur)).
                                    setText(StrF.spaceFormat(speedKB));
                            if (maxSpeedKB>0)
                            {
                                TextView maxText=(TextView)host.hostActivity.findViewById(R.id.benchmarkSpeedMax);
                                maxText.setTypeface(null,Typeface.BOLD);
                                maxText.setText(StrF.spaceFormat(maxSpeedKB));
                            }
                        }
                        ((TextView)host.hostActivity.findViewById(R.id.labelDataValue)).setText(getElapsedTime());
                        ((TextView)host.hostActivity.findViewById(R.id.dataCompressedValue)).
                                setText(StrF.spaceFormat(processedSize/0x100000));
                        host.hostActivity.notifyUpdate();
                    }
                }
            });
        }
    }


    /**
     * `host.startTime` is in milliseconds. Example: 3725 seconds formats as "01:02:05"; hours are
     * padded to at least two digits but never wrapped.
     */
    String getElapsedTime()
    {
        long curTime=System.currentTimeMillis();
        long Sec=(curTime-host.startTime)/1000;
        return String.format(Locale.US,"%02d:%02d:%02d",
                Sec/3600,(Sec%3600)/60,(Sec%60));
    }




    /**
     * Returns the next answer, or "C" if interrupted. It clears the queue afterwards so stale
     * answers cannot satisfy a later question. A lock held on entry is replaced by a fresh one on
     * exit.
     */
    String queueTake()
    {
        // Just for safety we release a wake lock before blocking in 'queue.take()'
        // and acquire it again after the answer has arrived.
        boolean wlock_acquired=wakeLock!=null && wakeLock.isHeld();
        if (wlock_acquired)
            wakeLockRelease();

        String result="C";
        try
        {
            result=(String) queue.take();
        }
        catch (InterruptedException e) { }
        queue.clear(); // Drop any extra answers.

        if (wlock_acquired)
            wakeLockAcquire();

        return result;
    }



    /**
     * Returns "C" at once without showing anything if the operation is already cancelled.
     * `hostActivity` is used here, so the call waits for an attached activity first. `requestCode`
     * must be one of 9 to 12, which `onActivityResult` answers, or the caller stays blocked.
     */
    private String intentToString(Intent intent,int requestCode)
    {
        String result="C";
        if (host.isCancelled())
        {
                // Return 'Cancel' if the operation is already cancelled.
            return result;
        }

        waitIfInBackground();

        host.hostActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                host.startActivityForResult(intent,requestCode);
            }
        });

        result=queueTake();

        return result;
    }


    /**
     * "AY" and "AN" also set `overwriteMode` to 89 and 78 respectively. "AR" and "C" become sticky
     * through `autorenameAll` and `cancelAll`. Any other answer is returned unchanged for this
     * file only.
     */
    @SuppressWarnings("unused")
    public String askReplace(String fileName,long fileSize,long fileMTime,boolean noRename)
    {
        String result;
        if (autorenameAll)
            result="AR";
        else
            if (cancelAll)
                result="C";
            else
            {
                Intent intent=new Intent(host.hostActivity,AskReplace.class);
                intent.putExtra("fname",fileName);
                intent.putExtra("fsize",fileSize);
                intent.putExtra("fmtime",fileMTime);
                intent.putExtra("fnoren",noRename);
                result=intentToString(intent,9); 
                if (result.equals("AY")) host.cmdData.overwriteMode=89;
                if (result.equals("AN")) host.cmdData.overwriteMode=78;
                if (result.equals("AR")) autorenameAll=true;
                if (result.equals("C"))  cancelAll=true;
            }
        return result;
    }


    /**
     * Uses request code 11 and returns the dialog's answer string, or "C" on cancellation.
     */
    @SuppressWarnings("unused")
    public String askCreateVolume(String arcName,long prevVolumeSize)
    {
        Intent intent=new Intent(host.hostActivity,AskCreateVolume.class);
        intent.putExtra("arcname",arcName);
        intent.putExtra("volsize",prevVolumeSize);
        return intentToString(intent,11); 
    }


    /**
     * Uses request code 12 and returns the dialog's answer string, or "C" on cancellation.
     */
    @SuppressWarnings("unused")
    public String askNextVolume(String arcName)
    {
        Intent intent=new Intent(host.hostActivity,AskNextVolume.class);
        intent.putExtra("arcname",arcName);
        return intentToString(intent,12); 
    }


    String curArcName; // Archive name for which we request the password.


    /**
     * Checks the password cache first, for archive and file types only. The key is `curArcName`
     * when `useArcName` holds, otherwise `fileName`. On a hit the copy is truncated to the
     * caller's array length. On a miss it asks through request 10 and returns false only when the
     * answer is "C".
     */
    @SuppressWarnings("unused")
    boolean getPassword(Def.UIPASSWORD_TYPE pswType,String fileName,char[] password)
    {
        // With an empty file name the password is looked up in the cache by archive name.
        boolean useArcName=pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE && fileName.isEmpty() && curArcName!=null;

        boolean Success=true;

        if (pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE || pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE)
        {
            char[] cachedPassword=PasswordCache.getInstance().getPassword(useArcName ? curArcName:fileName);
            if (cachedPassword!=null)
            {
                System.arraycopy(cachedPassword,0,password,0,Math.min(cachedPassword.length,password.length));
                return true;
            }
        }

        Intent intent=new Intent(host.hostActivity,GetPassword.class);
        intent.putExtra("cmdoptype",2);
        intent.putExtra("pswtype",pswType.ordinal());
        intent.putExtra("arcname",curArcName);
        intent.putExtra("fname",fileName);
        String command=intentToString(intent,10); 
        if (command.equals("C"))
            Success=false;
        else
        {
            // `pswResult` was set by `onActivityResult` before it posted the answer that unblocked
            // `intentToString`.
            System.arraycopy(pswResult,0,password,0,Math.min(pswResult.length,password.length));
            if (pswType==Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE)
            {
                // Only archive-type passwords are added to the cache here, keyed by `fileName`
                // with 60000L.
                PasswordCache.getInstance().addPassword(fileName,pswResult,60000L);
            }
        }
        return Success;
    }


    /**
     * Returns false only when an activity is attached and the operation is cancelled; with no
     * activity it returns true without checking cancellation.
     */
    @SuppressWarnings("unused")
    public boolean startFileProcess(final String fileName,final int msgId)
    {
        if (firstExtracted==null && msgId==R.string.extr_process)
            firstExtracted=fileName;
        boolean result=true;
        if (host.hostActivity!=null)
        {
            host.hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (host.hostActivity!=null) // Can be null if the activity has closed.
                    {
                        ((TextView)host.hostActivity.findViewById(R.id.currentOpText)).setText(msgId);
                        ((TextView)host.hostActivity.findViewById(R.id.targetNameText)).setText(fileName);
                        host.hostActivity.notifyUpdate();
                    }
                }
            });
            if (host.isCancelled()) result=false;
        }
        return result;
    }


    /**
     * `currentCommand` is recorded even with no activity, so `totalProgress` still sees it.
     * Command 68 picks the "delete files" title when `archiveName` is empty. Unknown commands
     * leave an empty title.
     */
    @SuppressWarnings("unused")
    public void startArchiveTitle(final int command,final String archiveName)
    {
        currentCommand=command;

        if (host.hostActivity!=null)
        {
            String titleText="";

            switch(currentCommand)
            {
                case 65:
                    titleText=StrF.st(R.string.arc_title_add);
                    break;
                case 68:
                    titleText=StrF.st(archiveName.isEmpty() ? R.string.arc_title_delete_files:R.string.arc_title_delete_arc);
                    break;
                case 84:
                    titleText=StrF.st(R.string.arc_title_test);
                    break;
                case 85:
                    titleText=StrF.st(R.string.arc_title_unpack);
                    break;
                case 88:
                    titleText=StrF.st(R.string.arc_title_extract);
                    break;
                default:
                    break;
            }
            final String txt=titleText;

            host.hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (host.hostActivity==null) // Can be null if the activity has closed.
                        return;
                    host.hostActivity.setTitle(txt);
                    ((TextView)host.hostActivity.findViewById(R.id.targetNameText)).setText(archiveName);
                    host.hostActivity.notifyUpdate();
                }
            });
        }
    }


    /**
     * Polls every 500 ms until an activity attaches. Any held wake lock is given up during the
     * wait and a new one taken afterwards.
     */
    @SuppressWarnings("unused")
    public void waitIfInBackground()
    {
        if (host.hostActivity==null)
        {
            boolean wlock_acquired=wakeLock!=null && wakeLock.isHeld();
            if (wlock_acquired)
                wakeLockRelease();

            while (host.hostActivity==null)
                SystemClock.sleep(500);

            if (wlock_acquired)
                wakeLockAcquire();
        }
    }


    /**
     * Does nothing once cancelled.
     */
    @SuppressWarnings("unused")
    public void addMessage(final int code,final String text,final boolean setErrorCount)
    {
        if (host.isCancelled())
            return;

        waitIfInBackground();

        // Captured on the calling thread so the UI runnable uses the archive name current at call
        // time, not a later one.
        final String curArcName=this.curArcName;

        host.hostActivity.runOnUiThread(new Runnable()
        {
            @SuppressWarnings("null")
            @Override
            public void run()
            {
                if (host.hostActivity!=null) // Can be null if the activity has closed.
                {
                    // Example: messages for archive A and then B give "A", then later a blank
                    // separator and "B". The counter is 0 for A, so no separator precedes it.
                    if (totalArcNumber>1 && curArcName!=null && !lastMsgArcName.equals(curArcName))
                    {
                        lastMsgArcName=curArcName;
                        if (msgArcNameCount++>0)
                            host.hostActivity.addMessage(-1,host.msgList,host.msgCodes,"",false); // Separator before all names except first.
                        host.hostActivity.addMessage(-1,host.msgList,host.msgCodes,curArcName,false);
                    }
                    host.hostActivity.addMessage(code,host.msgList,host.msgCodes,text,setErrorCount);
                }
            }
        });
    }



    /**
     * Shows dialog 4 and blocks until `onDlgClick` posts "Y" for it; the answer itself is ignored.
     */
    @SuppressWarnings("unused")
    public void waitMessage(final String msgText)
    {
        if (host.isCancelled())
            return;

        waitIfInBackground();

        host.hostActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DlgFragment.infoMsg(host.hostActivity,R.string.wait_title,
                        msgText,4);
            }
        });
        queueTake();
    }



    /**
     * Start/end events save and restore the status line in `savedTitle`. The test-added pair saves
     * and restores the activity title instead.
     */
    @SuppressWarnings("unused")
    public void eventMessage(final int code,final String text)
    {
        if (host.isCancelled())
            return;

        waitIfInBackground();

        host.hostActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (host.hostActivity==null) // Can be null if the activity has closed.
                    return;
                Messages msg=Messages.getInstance().getItem(code);
                TextView statusText=(TextView)host.hostActivity.findViewById(R.id.currentOpText);
                // Saved before the switch, because the protect and recovery-record start cases
                // overwrite the status text right after.
                if (msg==Messages.UIEVENT_FILESUMSTART || msg==Messages.UIEVENT_PROTECTSTART ||
                        msg==Messages.UIEVENT_RRTESTINGSTART)
                    savedTitle=statusText.getText().toString();
                switch(msg)
                {
                    case UIEVENT_FILESFOUND:
                    case UIEVENT_SEARCHDUPFILES:
                    case UIEVENT_DELADDEDSTART:
                    case UIEVENT_FILESUMPROGRESS:
                    case UIEVENT_PROTECTSTART:
                    case UIEVENT_RRTESTINGSTART:
                        statusText.setText(text);
                        break;
                    case UIEVENT_DELADDEDFILE:
                        ((TextView)host.hostActivity.findViewById(R.id.targetNameText)).setText(text);
                        break;
                    case UIEVENT_FILESUMEND:
                    case UIEVENT_PROTECTEND:
                    case UIEVENT_RRTESTINGEND:
                        // After restoring, execution falls through and `savedTitle` is overwritten
                        // with the activity title.
                        if (savedTitle!=null)
                            statusText.setText(savedTitle);
                        // Fall through.
                    case UIEVENT_TESTADDEDSTART:
                    {
                        savedTitle=host.hostActivity.getTitle().toString();
                        break;
                    }
                    case UIEVENT_TESTADDEDEND:
                        host.hostActivity.setTitle(savedTitle);
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Any button on dialog 4 releases the thread blocked in `waitMessage`; other dialogs post
     * nothing.
     */
    @SuppressWarnings("unused")
    public void onDlgClick(int dlgID,int whichButton)
    {
        if (dlgID==4)
            postResult("Y");
    }


    /**
     * Only request codes 9 to 12 post an answer; every other code leaves the queue untouched. A
     * result other than RESULT_OK posts "C", which callers treat as cancel.
     */
    @SuppressWarnings("unused")
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        switch(requestCode)
        {
            case 9:
            case 10:
            case 11:
            case 12:

                if (resultCode==Activity.RESULT_OK)
                {
                    if (requestCode==10)
                        pswResult=data.getCharArrayExtra("respsw");
                    String command=data.getStringExtra("resstr");
                    int remPsw=data.getIntExtra("resrempsw",0);
                    // Remembering happens only for a positive `resrempsw` value and a password
                    // that is present.
                    if (remPsw>0 && pswResult!=null)
                        PasswordCache.getInstance().remember(pswResult,remPsw);
                    postResult(command);
                }
                else
                    postResult("C"); // Cancel if the dialog is closed without a result.
                break;

            default:
                break;
        }
    }


    /**
     * Overwrites the password characters in place but keeps the array reference.
     */
    public void clean()
    {
        if (pswResult!=null)
            Arrays.fill(pswResult,(char)0);
    }


    /**
     * Always creates a new partial lock. Because it is not reference counted, a single `release`
     * frees it however often it was acquired.
     */
    public void wakeLockAcquire()
    {
        wakeLockRelease(); // Release old lock if any.

        PowerManager pm=(PowerManager)App.ctx().getSystemService(Context.POWER_SERVICE);

        wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"wake:com.ralnevex.rar/BackgroundAPI");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }


    /**
     * Setting the field to null lets the `isHeld` checks treat the lock as gone.
     */
    public void wakeLockRelease()
    {
        if (wakeLock!=null)
        {
            wakeLock.release();
            wakeLock=null;
        }
    }
}
