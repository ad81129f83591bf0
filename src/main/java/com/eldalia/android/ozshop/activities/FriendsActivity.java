/*
 * Lists the user's friends from the application object, with a badge for pending friend requests
 * and buttons to add friends, view requests or edit the list. Each onResume clears the timeout
 * flag and calls refreshList, which takes one of three paths. While the list is null, it starts a
 * TimerCheckReadyTask that later calls timerCheckReadyComplete. When the list is loaded and no
 * longer than the saved count, it is shown directly. Otherwise, on the first visit or when the
 * list has grown, a FriendsMatchContactsTask runs under a progress dialog and reports back through
 * FriendsMatcherComplete.
 */
package com.eldalia.android.ozshop.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.FriendAdapter;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.tasks.FriendsMatchContactsTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;

/**
 * Implementing both callback interfaces lets the timer and the matching task call back into this
 * activity.
 */
public class FriendsActivity extends ListActivity implements TimerCheckReadyTask.TimerReadyChecker,
    FriendsMatchContactsTask.FriendsMatcherTask {
  private Context context;
  private Button homeButton, addFriendsButton, viewReqsButton, editButton;
  private ArrayList<Friend> friends;
  private OzApplication app;
  private TextView friendsReqBadge, emptyList;
  private ProgressDialog progressDialog;
  /**
   * Set by timerCheckReadyComplete and cleared on each onResume. While it is true, a list that is
   * still null is shown as empty and no new timer starts.
   */
  private boolean timeOut;
  /**
   * Only the latest timer is kept, so that is the one onPause cancels.
   */
  private TimerCheckReadyTask timer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (OzApplication) getApplication();
    context = this;
    setContentView(R.layout.friends_screen);

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.please_wait));

    friendsReqBadge = (TextView) findViewById(R.id.friend_requests);
    // The list's empty view stays hidden until setDisplayList receives an empty list.
    emptyList = (TextView) getListView().getEmptyView();
    emptyList.setVisibility(View.GONE);

    homeButton = (Button) findViewById(R.id.home_button);
    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    addFriendsButton = (Button) findViewById(R.id.add_friends_button);
    addFriendsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(context, FriendsAddActivity.class));
      }
    });
    viewReqsButton = (Button) findViewById(R.id.view_requests_button);
    viewReqsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(context, FriendsRequestsActivity.class));
      }
    });
    editButton = (Button) findViewById(R.id.edit_button);
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // friends list is null while still loading
        if (app.getFriends() != null && app.getFriends().size() > 0) {
          startActivity(new Intent(context, FriendsEditActivity.class));
          // refreshList runs right after the editor is started, and onResume runs it again when
          // the user comes back.
          refreshList();
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Get the number of friend requests
    int friendRequestCnt = app.getNumFriendReqs();
    if (friendRequestCnt > 0) {
      // The count is turned into text by concatenation, so 3 shows as "3".
      friendsReqBadge.setText("" + friendRequestCnt);
      friendsReqBadge.setVisibility(View.VISIBLE);
    } else {
      friendsReqBadge.setVisibility(View.GONE);
    }
    timeOut = false;
    refreshList();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The wait for the friends data starts again in onResume.
    if (timer != null) {
      timer.timerCancel();
    }
  }

  private void refreshList() {
    friends = app.getFriends();
    // After a timeout a list that has still not loaded is shown as empty, and no new wait starts.
    if (timeOut && friends == null) {
      setDisplayList(new ArrayList<Friend>());
    } else if (resultsReady(friends)) {
      int numSavedFriends = app.getSavedNumFriends();
      // With a saved count of 5: a list of 5 is shown as is; a list of 4 first saves the smaller
      // count and is then shown; a list of 6 goes to the matching branch.
      if (app.getFirstTimeInFriends() == false && friends.size() <= numSavedFriends) {
        if (friends.size() < numSavedFriends) {
          app.setSavedNumFriends(friends);
        }
        setDisplayList(friends);
      } else { // first time or have to match contacts again
        if (app.getFirstTimeInFriends()) {
          app.setFirstTimeInFriends(false);
        }
        // The field is replaced with the dialog shown here, so FriendsMatcherComplete dismisses
        // this one.
        progressDialog =
            ProgressDialog.show(context, "", getString(R.string.matching_friends_to_contacts));
        // match up friends with contacts
        FriendsMatchContactsTask matchTask =
            new FriendsMatchContactsTask((FriendsMatchContactsTask.FriendsMatcherTask) context,
                context, friends);
        matchTask.execute();
      }
    }
  }

  /**
   * A null list starts a polling timer that later calls timerCheckReadyComplete; onPause cancels
   * it.
   */
  private boolean resultsReady(ArrayList<Friend> friends) {
    // not ready if null
    if (friends == null) {
      timer = new TimerCheckReadyTask(this, progressDialog);
      timer.start();
      return false;
    }
    return true;
  }

  @Override
  public boolean isReady() {
    // Ready once the application reports the FRIENDS state as loaded.
    return app.isLoaded(OzApplication.OzState.FRIENDS);
  }

  @Override
  public void timerCheckReadyComplete() {
    // timeOut is set before the refresh, so a list that is still null is shown as empty instead of
    // starting another timer.
    timeOut = true;
    refreshList();
  }

  @Override
  public void FriendsMatcherComplete(ArrayList<Friend> matchedFriends) {
    progressDialog.dismiss();
    // The matched list is passed to setSavedNumFriends, as the shrink case in refreshList also
    // does. It supplies the count that later refreshes compare against.
    app.setSavedNumFriends(matchedFriends);
    setDisplayList(matchedFriends);
  }

  private void setDisplayList(ArrayList<Friend> friends) {
    // A non-empty list gets a new adapter. An empty list clears the adapter and makes the empty
    // text visible.
    if (friends.size() > 0) {
      FriendAdapter adapter = new FriendAdapter(this, friends);
      setListAdapter(adapter);
    } else { // alternate text
      setListAdapter(null);
      emptyList.setVisibility(View.VISIBLE);
    }
  }
}
