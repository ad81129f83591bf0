/*
 * Lets the user tick friends to remove from the application's friends list. refreshList waits
 * through a TimerCheckReadyTask while the list is null, then binds a checkbox adapter. Each tap on
 * an item toggles its check and copies the result into that Friend's toBeDeleted flag. Done
 * collects the ids of the flagged friends and, if there are any, runs FriendDeleteTask. On
 * success, GetAccountInfoTask runs next and the list is then refreshed. An error from either task
 * appears in a dialog whose OK button closes the screen. One progress dialog spans both tasks.
 */
package com.eldalia.android.ozshop.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.FriendCheckboxAdapter;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.tasks.FriendDeleteTask;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;

public class FriendsEditActivity extends ListActivity implements FriendDeleteTask.FriendDeleter,
    GetAccountInfoTask.AcctInfoGetter, TimerCheckReadyTask.TimerReadyChecker {

  private Context context;
  private ProgressDialog progressDialog;
  private Button friendsButton, doneButton;
  private ArrayList<Friend> friends;
  private OzApplication app;
  /**
   * Built once in onCreate with only an OK button. Callers set the message before showing it.
   */
  private AlertDialog loadingErrDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (OzApplication) getApplication();
    context = this;
    setContentView(R.layout.friends_edit);

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.please_wait));

    friendsButton = (Button) findViewById(R.id.friends_button);
    friendsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    doneButton = (Button) findViewById(R.id.done_button);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // friends list is null while still loading
        if (friends == null || friends.size() < 1) {
          finish();
        } else {
          ArrayList<Integer> friendsToDelete = new ArrayList<Integer>();
          for (Friend friend : friends) {
            if (friend.toBeDeleted) {
              friendsToDelete.add(friend.friend_id);
            }
          }
          // If no friend is ticked, no request is made and the screen closes.
          if (friendsToDelete.size() < 1) {
            finish();
          } else {
            // The dialog stays up through the delete and the account refresh after it.
            // friendsDeletionComplete dismisses it only on error, and getAcctInfoComplete
            // dismisses it on either outcome.
            progressDialog.show();
            new FriendDeleteTask(FriendsEditActivity.this, friendsToDelete).execute();
          }
        }
      }
    });

    loadingErrDialog =
        new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg, int num) {
                dlg.dismiss();
                // OK closes the screen as well as the dialog, so a failed delete or reload ends
                // the edit.
                FriendsEditActivity.this.finish();
              }
            }).create();

  }

  @Override
  public void onResume() {
    super.onResume();
    refreshList();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses the progress dialog if the activity is destroyed while it is still showing.
    progressDialog.dismiss();
  }

  private void refreshList() {
    friends = app.getFriends();
    if (resultsReady(friends)) {
      FriendCheckboxAdapter adapter = new FriendCheckboxAdapter(this, friends);
      setListAdapter(adapter);
    }
  }

  private boolean resultsReady(ArrayList<Friend> friends) {
    // not ready if null
    if (friends == null) {
      // timerCheckReadyComplete calls refreshList again, which starts another timer each time the
      // list is still null.
      TimerCheckReadyTask timer = new TimerCheckReadyTask(FriendsEditActivity.this, progressDialog);
      timer.start();
      return false;
    }
    return true;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The row's CheckedTextView holds the visible check. Copying isChecked into the Friend at the
    // same position keeps the data in step with the row; for example, tapping an unchecked row
    // sets toBeDeleted to true.
    CheckedTextView checkTxtView = (CheckedTextView) v.findViewById(R.id.checked_txt);
    checkTxtView.toggle();
    friends.get(position).toBeDeleted = checkTxtView.isChecked();
  }

  @Override
  public boolean isReady() {
    return app.isLoaded(OzApplication.OzState.FRIENDS);
  }

  @Override
  public void timerCheckReadyComplete() {
    refreshList();
  }

  @Override
  public void friendsDeletionComplete(String errMsg) {
    // An error string longer than 3 characters counts as a failure. Null or a shorter string, such
    // as "", continues to the account refresh.
    if (errMsg != null && errMsg.length() > 3) {
      progressDialog.dismiss();
      // The isFinishing check keeps the dialog from being shown on a screen that is already
      // closing.
      if (!isFinishing()) {
        loadingErrDialog.setMessage(errMsg);
        loadingErrDialog.show();
      }
    } else {
      // After a successful delete the account info is fetched again. getAcctInfoComplete then
      // calls refreshList, which rereads app.getFriends() and rebinds the adapter.
      new GetAccountInfoTask(this, context).execute();
    }
  }

  @Override
  public void getAcctInfoComplete(String errMsg) {
    progressDialog.dismiss();
    if (errMsg != null && errMsg.length() > 3) {
      if (!isFinishing()) {
        loadingErrDialog.setMessage(errMsg);
        loadingErrDialog.show();
      }
    } else {
      refreshList();
    }
  }

}
