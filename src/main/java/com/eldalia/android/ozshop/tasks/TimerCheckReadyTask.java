/*
 * Polls a responder once a second on a Timer thread until isReady returns true or the run limit is
 * passed, then reports completion through a Handler and dismisses the optional progress dialog.
 * start shows the dialog, builds a fresh TimerTask and Handler, and schedules the polling. The
 * checkingOffersLoaded flag ignores further start calls until the handler callback clears it. The
 * Handler binds to the Looper of whichever thread calls init, so start must run on a thread that
 * has one.
 */
package com.eldalia.android.ozshop.tasks;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TimerCheckReadyTask {

  public interface TimerReadyChecker {
    public boolean isReady();
    public void timerCheckReadyComplete();
  }

  private TimerReadyChecker responder = null;
  private Timer timer;
  private ProgressDialog progressDialog;
  private static final int periodMilliseconds = 1000;
  private TimerTask timerCheckReady;
  private Handler handler;
  private boolean checkingOffersLoaded = false;
  /**
   * Counts one-second polls, so the default gives up after about 45 seconds. The second
   * constructor replaces it with numSeconds.
   */
  private int maxRuns = 45;
  private int runCount = 0;

  public TimerCheckReadyTask(TimerReadyChecker responderIn) {
    responder = responderIn;
    init();
  }
  
  public TimerCheckReadyTask(TimerReadyChecker responderIn, int numSeconds) {
    responder = responderIn;
    maxRuns = numSeconds;
    init();
  }
  
  public TimerCheckReadyTask(TimerReadyChecker responderIn, ProgressDialog dialog) {
    responder = responderIn;
    progressDialog = dialog;
    init();
  }
  
  private void init() {
    timerCheckReady = new TimerTask() {
      @Override
      public void run() {
        // if ready or if reached max tries, then yield and stop looping
        if (responder.isReady() || ++runCount > maxRuns) {
          // Completion goes through the handler so timerCheckReadyComplete and dismiss run on the
          // Looper thread, not the Timer thread.
          handler.sendEmptyMessage(0);
          timerCancel();
        }
      }
    };
    handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // Clearing the flag here lets start be called again once this round has reported.
        checkingOffersLoaded = false;
        responder.timerCheckReadyComplete();
        if (progressDialog != null)
          progressDialog.dismiss();
        return true;
      }
    });
  }
  
  public void start() {
    if (!checkingOffersLoaded) {
      checkingOffersLoaded = true;
      if (progressDialog != null)
        progressDialog.show();
      timer = new Timer();
      // A TimerTask cannot be scheduled again once cancelled, so each start makes a fresh one
      // and counts its runs from zero.
      init();
      runCount = 0;
      timer.schedule(timerCheckReady, 0, TimerCheckReadyTask.periodMilliseconds);
    }
  }

  public void timerCancel() {
    // Calling this from outside only stops the polling. No message is sent, so
    // checkingOffersLoaded stays true and later start calls do nothing.
    timer.cancel();
    timer.purge();
  }

}
