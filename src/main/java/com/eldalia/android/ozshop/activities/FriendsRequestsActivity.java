/*
 * Shows the signed-in user's incoming friend requests and sent invites, both read from the
 * application object, and lets the user check requests and accept or decline them. Each request's
 * state field carries its checked mark, and the select-all, accept and decline buttons read and
 * write it. A confirmed accept or decline starts the matching network task and then a
 * GetAccountInfoTask; their callbacks hide the progress dialog, show any error, or rebuild the
 * list. When the requests are not loaded yet, a TimerCheckReadyTask polls isReady() and calls
 * timerCheckReadyComplete(), which runs refreshList() again.
 */
package com.eldalia.android.ozshop.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.FriendInviteAdapter;
import com.eldalia.android.ozshop.adapters.FriendRequestAdapter;
import com.eldalia.android.ozshop.other.FriendInvite;
import com.eldalia.android.ozshop.other.FriendRequest;
import com.eldalia.android.ozshop.tasks.FriendAcceptTask;
import com.eldalia.android.ozshop.tasks.FriendDeclineTask;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;

public class FriendsRequestsActivity extends ListActivity implements GetAccountInfoTask.AcctInfoGetter, FriendAcceptTask.FriendAccepter, FriendDeclineTask.FriendDecliner, TimerCheckReadyTask.TimerReadyChecker {
	
	private OzApplication				app;
	private FriendRequestAdapter 		requestAdapter;
	private FriendInviteAdapter			inviteAdapter;
	/**
	 * Shared by the accept, decline and account tasks and by the wait timer, so it can be shown by
	 * one callback and hidden by another.
	 */
	private ProgressDialog				progressDialog;
    private ArrayList<FriendRequest> 	friendsReqs;
    private ArrayList<FriendInvite>		friendInvites;
	private Context                     context;
	private Button                      acceptButton;
    private Button                      declineButton;
    private Button						friendsButton;
    private Button						selectAllButton;
    /**
     * Built once in onCreate and reused; each failing callback sets its own message before showing
     * it.
     */
    private AlertDialog					loadingErrDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        app = (OzApplication)getApplication();
        context = this;
        // Every button below must be found and wired before onResume() calls refreshList(), which
        // enables or disables them.
        this.setContentView(R.layout.friend_requests);
        progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
        friendsButton = (Button) this.findViewById(R.id.friends_button);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the list may not be loaded yet
                if (friendsReqs != null) {
                    // Clears every checked mark on the request objects before closing, so none are
                    // still checked if the same objects are listed again.
                    for(FriendRequest friendReq : friendsReqs){
                    	friendReq.state = FriendRequest.States.UNCHECKED;
                    }
                }
                finish();
            }
        });
        // select all
        selectAllButton = (Button) this.findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable once refreshList() has enabled this button, which it does only
                // for a non-null, non-empty list.
                if (friendsReqs.size() >= 1) {
                    for(FriendRequest friendReq : friendsReqs){
                    	friendReq.state = FriendRequest.States.CHECKED;
                    }
                    // The adapter draws each row from the request's state field, so it must be
                    // told that the states changed.
                    requestAdapter.notifyDataSetChanged();
				}
            }
        });
        acceptButton = (Button) this.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // anyChecked() also shows the "select a request" toast when it returns false, so
                // no dialog opens without a selection.
                if(anyChecked()) {
                    final AlertDialog acceptButtonDialog = new AlertDialog.Builder(context).setTitle(R.string.accept_title)
							.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {                         
                        public void onClick(DialogInterface dialog, int id) {
                            if (friendsReqs.size() > 0) {
                                // All checked IDs go into one list, so a single FriendAcceptTask
                                // handles, for example, three checked requests together.
                                ArrayList<Integer> acceptIDs = new ArrayList<Integer>();
                                for (FriendRequest friendReq : friendsReqs) {
                                    if (friendReq.state == FriendRequest.States.CHECKED) {
                                        acceptIDs.add(friendReq.friend_request_id);
                                    }
                                }
                                if (acceptIDs.size() > 0) {
                                    progressDialog.show();
                                    new FriendAcceptTask((FriendAcceptTask.FriendAccepter)context,acceptIDs).execute();
                                    // Started right after the accept task without waiting for it;
                                    // its callback dismisses the progress dialog and refreshes the
                                    // list on success.
                                    new GetAccountInfoTask((GetAccountInfoTask.AcctInfoGetter)context,context).execute();
                                }
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();


                    // Set the dialog properties
                    acceptButtonDialog.getWindow().getAttributes().verticalMargin = 1.0f;
                    acceptButtonDialog.show();

                    //Set the color of Negative and Positive Button
                    Button acceptNegButton = acceptButtonDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // AlertDialog creates its buttons only when the dialog is shown, so
                    // getButton() is called after show().
                    acceptNegButton.setBackgroundColor(getResources().getColor(R.color.black));
                    acceptNegButton.setTextColor(getResources().getColor(R.color.white));
                    Button acceptPosButton = acceptButtonDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    acceptPosButton.setBackgroundColor(getResources().getColor(R.color.deep_red));
                    acceptPosButton.setTextColor(getResources().getColor(R.color.white));

                }
            }
        });
        
        declineButton = (Button) this.findViewById(R.id.decline_button);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anyChecked()) {
                    final AlertDialog declineButtonDialog = new AlertDialog.Builder(context).setTitle(R.string.decline_title)
							.setPositiveButton(R.string.decline, new DialogInterface.OnClickListener() {                         
                        public void onClick(DialogInterface dialog, int id) {
                            if (friendsReqs.size() > 0) {
                                // Unlike accept, each checked request gets its own
                                // FriendDeclineTask with a one-element ID list; with two checked
                                // requests, two tasks run and show() is called twice on the same
                                // dialog.
                                for (FriendRequest friendReq : friendsReqs) {
                                    if (friendReq.state == FriendRequest.States.CHECKED) {
                                        progressDialog.show();
                                        ArrayList<Integer> declineIDs = new ArrayList<Integer>();
                                        declineIDs.add(friendReq.friend_request_id);
                                        new FriendDeclineTask((FriendDeclineTask.FriendDecliner)context,declineIDs).execute();
                                        
                                    }
                                }
                                // Runs whenever the list is non-empty, even if no request was
                                // checked by the time the dialog was confirmed.
                                new GetAccountInfoTask((GetAccountInfoTask.AcctInfoGetter)context, context).execute();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();

                    // Set the dialog properties
                    declineButtonDialog.getWindow().getAttributes().verticalMargin = 1.0f;
                    declineButtonDialog.show();

                    //Set the color of Negative and Positive Button
                    Button declineNegButton = declineButtonDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    declineNegButton.setBackgroundColor(getResources().getColor(R.color.black));
                    declineNegButton.setTextColor(getResources().getColor(R.color.white));
                    Button declinePosButton = declineButtonDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    declinePosButton.setBackgroundColor(getResources().getColor(R.color.deep_red));
                    declinePosButton.setTextColor(getResources().getColor(R.color.white));

                }
            }
        });
        // get the error dialog ready
        loadingErrDialog = new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int num) {
				dlg.dismiss();
			}
		}).create();
    }
    // return true if at least one friend request is checked
    private boolean anyChecked(){
        boolean checkedRequest = false;
        // Dereferences friendsReqs with no null check; the accept and decline buttons that call it
        // are enabled only when refreshList() found a non-empty list.
        for(FriendRequest friendReq : friendsReqs){
            if (friendReq.state == FriendRequest.States.CHECKED){
                checkedRequest = true;
                break;
            }
        }
        if (!checkedRequest) {
    		Toast toast = Toast.makeText(context, R.string.select_request, Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        }
        return checkedRequest;
    }
    @Override
    public void onResume(){
    	super.onResume();
    	refreshList();
    }
    private void refreshList() {
		// Re-read from the application on every refresh, so data loaded by other tasks since the
		// last call shows up here.
		friendsReqs   = app.getFriendRequests();
		friendInvites = app.getFriendInvites();

		// The buttons are set before the ready check, so they stay disabled while a timer waits
		// for a null list.
		if (friendsReqs == null || friendsReqs.size() < 1) {
			selectAllButton.setEnabled(false);
			acceptButton.setEnabled(false);
			declineButton.setEnabled(false);
		} else {
			selectAllButton.setEnabled(true);
			acceptButton.setEnabled(true);
			declineButton.setEnabled(true);
		}
		if (resultsReady(friendsReqs)) {
			requestAdapter = new FriendRequestAdapter (this, friendsReqs);
			this.setListAdapter(requestAdapter);
			// The badge shows the number of pending requests, for example 4 when four requests are
			// listed.
			app.setFriendRequestBadgeCount(friendsReqs.size());
			
			TextView request_invites_list_sent_empty = (TextView) findViewById(R.id.request_invites_list_sent_empty);
			ListView request_invites_list_sent = (ListView) findViewById(R.id.request_invites_list_sent);
			// Visibility is chosen from the application's invite count, not from the size of
			// friendInvites.
			if (app.getNumFriendInvites() == 0) {
				request_invites_list_sent_empty.setVisibility(View.VISIBLE);
				request_invites_list_sent.setVisibility(View.GONE);
			} else {
				request_invites_list_sent_empty.setVisibility(View.GONE);
				request_invites_list_sent.setVisibility(View.VISIBLE);
			}
			
			
			inviteAdapter = new FriendInviteAdapter(this, friendInvites);
			request_invites_list_sent.setAdapter(inviteAdapter);
			
		}
	}
	// resultsReady returns false if it starts a timer waiting for the results
	private boolean resultsReady(final ArrayList<FriendRequest> friendsReqs) {
		boolean ready = true;
		if (friendsReqs == null) {
			// Polls isReady() until the friend-request data is loaded; the progress dialog is
			// passed to the timer with it.
			new TimerCheckReadyTask(this, progressDialog).start();
			ready = false;
		}
		return ready;
	}

    // TimerCheckReadyTask calls this
    @Override
    public boolean  isReady() {
    	return (app.isLoaded(OzApplication.OzState.FRIEND_REQUESTS));
    }
    // TimerCheckReadyTask calls this
	@Override
	public void timerCheckReadyComplete() {
		refreshList();
	}
	// FriendAcceptTask calls this
	@Override
	public void friendsAcceptanceComplete(String errMsg) {
		// Messages of three characters or fewer count as no error; "OK" is ignored while a longer
		// message is shown. On success the progress dialog is left for getAcctInfoComplete() to
		// dismiss.
		if (errMsg != null && errMsg.length() > 3) {
			if (isFinishing() == false) {
				progressDialog.hide();
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		}
	}
	// FriendDeclineTask calls this
	@Override
	public void friendsDeclineComplete(String errMsg) {
		if (errMsg != null && errMsg.length() > 3) {
			if (isFinishing() == false) {
				progressDialog.hide();
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		}
	}
	// GetAccountInfoTask calls this
	@Override
	public void   getAcctInfoComplete(String errMsg) {
		if (isFinishing() == false) {
			// Dismissed before the error check, so the dialog closes on both success and failure.
			progressDialog.dismiss();
		}
		if (errMsg != null && errMsg.length() > 3) {
			if (isFinishing() == false) {
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}

		} else {
			// update the shown list
			refreshList();
		}
	}
}
