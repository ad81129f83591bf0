/*
 * Lets the user invite friends from three sources: an email address typed into the entry field,
 * Facebook friends fetched through fbActions, and contacts read from the phone's address book.
 * Facebook friends arrive in userFriends and contacts come from loadContacts. Each list is handed
 * to a filter task, whose completion callback calls refreshList. refreshList puts entries whose
 * state is ELDALIA into the upper list, sorted by name, and puts NOT_ELDALIA contacts into the
 * lower list. Invitations go through FriendInviteTask (by email) or AddFBFriendsTask (by Facebook
 * id); every task shares progressDialog and errDialog, and its callback hides the progress dialog
 * and reports any error. The friends list may not be loaded at onResume, so TimerCheckReadyTask
 * waits for it and then timerCheckReadyComplete draws the lists.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.ContactFriendAdapter;
import com.eldalia.android.ozshop.adapters.FacebookContactFriendAdapter;
import com.eldalia.android.ozshop.other.ContactFriend;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.other.FacebookContactFriend;
import com.eldalia.android.ozshop.other.FacebookFriend;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.SigninHelper;
import com.eldalia.android.ozshop.tasks.AddFBFriendsTask;
import com.eldalia.android.ozshop.tasks.FilterContactsTask;
import com.eldalia.android.ozshop.tasks.FilterFBFriendsTask;
import com.eldalia.android.ozshop.tasks.FriendInviteTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The six interfaces are the callbacks that the tasks and FaceBookActions report back to. Each
 * task is created with this activity, cast from context, as its listener.
 */
public class FriendsAddActivity extends Activity
		implements FriendInviteTask.FriendInviter, AddFBFriendsTask.AddFBFriendsInviter,
				FaceBookActions.FBActionResponse, FilterFBFriendsTask.FilterFBFriends,
				FilterContactsTask.FilterContacts, TimerCheckReadyTask.TimerReadyChecker {

    private Button friendsButton;
	/**
	 * Built in onCreate from savedInstanceState; onResume, onPause, onDestroy and onActivityResult
	 * are all forwarded to it so the Facebook session follows this activity's lifecycle.
	 */
	public FaceBookActions fbActions;
    private LoginButton loginFbButton;
    private Button facebookFriendsButton;
	private Context context;
	private EditText emailTextEntry;
	private AlertDialog errDialog;
	private AlertDialog inviteDialog;
	private AlertDialog filterContactDialog;
	private ProgressDialog progressDialog;
	/**
	 * Taken from app.getFriends() in onResume and timerCheckReadyComplete, and null until the app
	 * has loaded it. The invite button's duplicate check and formatFriendsList both read it.
	 */
	private ArrayList<Friend> friends;
    /**
     * The list that FriendInviteTask sends. The invite button and both row handlers replace it
     * with a new list each time, and inviteDialog's OK button sends whichever list this field
     * holds at the moment it is pressed.
     */
    public ArrayList<String> emailAddresses;
	public final Pattern EMAIL_ADDRESS_PATTERN = 
	Pattern.compile(
			"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
			"\\@" +
			"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
			"(" +
			"\\." +
			"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
			")+"
			);

	/**
	 * Re-fetched with findViewById on every refreshList call.
	 */
	public ListView listUsingEldalia;
	public ListView listNotUsingEldalia;
	/**
	 * Rebuilt by each refreshList call from both sources. The same list object is given to the
	 * adapter, so a row position in the click handler indexes straight into this list.
	 */
	private ArrayList<FacebookContactFriend> usingEldaliaList;
	/**
	 * Holds only contacts in state NOT_ELDALIA. It is reused and cleared like usingEldaliaList,
	 * and the lower list's click handler indexes it by row position.
	 */
	private ArrayList<ContactFriend> notUsingEldaliaList;

	/**
	 * Created with the activity on the main thread. The contacts thread posts processSendContacts
	 * through it so that contact loading and the dialogs run on the UI thread.
	 */
	private Handler handler = new Handler();
	boolean SendContacts = false;
	private OzApplication app;

    private Button inviteButton;
    /**
     * Starts out empty rather than null, so refreshList can loop over it and check its size before
     * any Facebook fetch.
     */
    private ArrayList<FacebookFriend> facebookFriendList = new ArrayList<FacebookFriend>();

    private Button contactFriendListButton;
    /**
     * Null means the address book was never sent; an empty list means it was read and held no
     * usable contacts. refreshList shows a different message for each case.
     */
    private ArrayList<ContactFriend> contactFriendList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		app = (OzApplication) getApplication();
        fbActions = new FaceBookActions(this, savedInstanceState, this);

		setContentView(R.layout.add_friends_screen);
		
		this.friendsButton = (Button) this.findViewById(R.id.friends_button);
		this.friendsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendsActivity.class);
				// CLEAR_TOP together with finish() returns to the existing FriendsActivity, opened
				// in the FRIENDS state, and drops this screen from the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.eldalia.android.ozshop.OzState",  OzState.FRIENDS);
				startActivity(intent);
				finish();
			}
		});
		
		// One dialog for the whole screen. It is shown when a task starts, hidden by that task's
		// completion callback, and passed to TimerCheckReadyTask.
		this.progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getString(R.string.please_wait));
		
		this.loginFbButton = (LoginButton) this.findViewById(R.id.add_friend_login_fb_btn);
        fbActions.setLoginButton1Action(loginFbButton);

		this.facebookFriendsButton = (Button) this.findViewById(R.id.add_facebook_friends_button);
        facebookFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an open session the friends are fetched at once and delivered to
                // userFriends. Otherwise the login button is clicked; once FaceBookActions calls
                // updateUI, the fetch runs.
                if (fbActions.sessionOpened()) {
                    fbActions.getUserFriends();
                }
                else {
                    loginFbButton.performClick();
                }
            }
        });

        this.contactFriendListButton = (Button) this.findViewById(R.id.add_addressbook_friends_button);
        this.contactFriendListButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
            	// The address book is read only after the user agrees in this dialog; choosing not
            	// to send it just cancels the dialog.
            	filterContactDialog = new AlertDialog.Builder(context).setTitle(R.string.hook_up_address_book).setMessage(R.string.hook_up_address_book_text)
                        .setPositiveButton(R.string.send_it, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	Toast toast = Toast.makeText(context, R.string.contacts_may_take_time, Toast.LENGTH_LONG);
                            	toast.setGravity(Gravity.CENTER, 0, 0);
                            	toast.show();
                                // The worker thread only sleeps for 100 ms and then posts
                                // processSendContacts back to the UI thread. The toast can show
                                // and the dialog can close before the synchronous contact queries
                                // occupy the UI thread.
                                Runnable r = new Runnable() {
                                    public void run() {
                                        try {
											Thread.sleep(100);
										} catch (InterruptedException e) {}
                                        handler.post(new Runnable() {
                                        	@Override
                                            public void run() {
                                                processSendContacts();
                                            }
                                        });
                                    }
                                };
                                new Thread(r).start();
                            }
                        }).setNegativeButton(R.string.do_not_send_it, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();
            	filterContactDialog.show();
        	}
        });
		
		this.emailTextEntry = (EditText) this.findViewById(R.id.email_entry);
		
		// Keeps the soft keyboard hidden when the screen opens, even though it has an email field.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.inviteButton = (Button) this.findViewById(R.id.invite_button);
		this.inviteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean emailPresentError = false;
				emailAddresses = new ArrayList<String>();
				String emailEntered = emailTextEntry.getText().toString();
				if (emailEntered.length() > 0) {
					// Verify that the email address meets criteria
					if (new SigninHelper(emailEntered, SigninHelper.ParamType.EMAIL).getError()) {
						errDialog.setMessage("\"" + emailEntered + getString(R.string.invalid_email));
						errDialog.show();
						return;
					}
					// The check compares exact strings against each loaded friend's address, so it
					// needs friends to have been read from app. When a match is found, the loop
					// stops after the first one.
					for (Friend friend : friends) {
						if (friend.email_address.equals(emailEntered)) {
							errDialog.setMessage(getString(R.string.already_friend));
							errDialog.show();
							emailPresentError = true;
							break;
						}
					}
					// getUserEmail returns "" when no "uname" preference is stored. The field is
					// non-empty here, so in that case this check never fires.
					if (getUserEmail().equals(emailEntered)) {
						errDialog.setMessage(getString(R.string.cant_friend_self));
						errDialog.show();
						emailPresentError = true;
					}
					if (!emailPresentError) {
						emailAddresses.add(emailEntered);
						emailTextEntry.setText("");
					}
				}
				if (emailPresentError == false) {
					if (emailAddresses.size() == 0) {
						return;
					}
					// inviteFriend only shows the confirmation; the invitation is sent by
					// inviteDialog's OK button.
					inviteFriend();

				}
			}
		});
		
	// The list row handlers build dialogs of their own, so this one always invites emailAddresses.
	inviteDialog = new AlertDialog.Builder(this.context)
	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int num) {
			// Runs on the UI thread when OK is pressed. The cast works because context is this
			// activity. The progress dialog is hidden again in friendsInviteComplete.
			new FriendInviteTask((FriendInviteTask.FriendInviter) context, emailAddresses).execute();
			progressDialog.show();
		}
	})
	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int num) {
			dlg.dismiss();
		}
	})
	.create();
	
	// A single reusable error dialog. Each caller sets its message right before showing it.
	errDialog = new AlertDialog.Builder(this.context)
	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int num) {
			dlg.dismiss();
		}
	})
	.create();
	}

    /**
     * Builds contactFriendList from the address book, then asks the server to mark which contacts
     * already use Eldalia; filterContactsComplete redraws the lists.
     */
    private void processSendContacts() {
    	// loadContacts runs its content-provider queries here, on the UI thread. Only after it
    	// returns does FilterContactsTask take the list; filterContactsComplete then redraws the
    	// lists.
    	contactFriendList = loadContacts();
    	Toast.makeText(this.context, "Matching your Contacts to Eldalia Users.", Toast.LENGTH_LONG).show();
		new FilterContactsTask((FilterContactsTask.FilterContacts) this.context, contactFriendList).execute();
        progressDialog.show();
    }

    /*
     * invite friend to become Eldalia friend
     */
    @SuppressWarnings("boxing")
    public void inviteFriend() {
    	// Builds the confirmation text. For example, one address gives "<inviting> 1 <friend>
    	// <rest>", and with two or more addresses an "s" is appended after the friend word.
    	String confirmation = this.getString(R.string.inviting) + " " + emailAddresses.size() + " " + this.getString(R.string.friend);
    	if(emailAddresses.size() > 1) {
    		confirmation += "s";
    	}
    	confirmation += " " + this.getString(R.string.to_eldalia_when_accept_appear_in_list);
    	
		inviteDialog.setMessage(confirmation);
		inviteDialog.show();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		//------ is the friends list loaded yet? If not, timerCheckReadyComplete reads it once it is.
		this.friends = app.getFriends();
		resultsReady(this.friends);
        fbActions.onResume();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to fbActions so the Facebook login flow can finish.
        fbActions.onActivityResult(requestCode, resultCode, data);
    }

	//helper
	/**
	 * Updates the ListViews with the current lists of friends.
	 */
	@SuppressWarnings("synthetic-access")
	private void refreshList() {
        TextView listUsingEldaliaEmpty;
		// The list is cleared rather than replaced so the adapter set up by an earlier call keeps
		// pointing at the same object.
		if (this.usingEldaliaList == null) {
			this.usingEldaliaList = new ArrayList<FacebookContactFriend>();
		} else {
			this.usingEldaliaList.clear();
		}
		// Facebook friends get acctID -1, no email list, an empty invite address and their fb_id.
		// The row handler relies on that fb_id to choose AddFBFriendsTask over an email invite.
		for (FacebookFriend friend : this.facebookFriendList) {
			if (friend.state == FacebookFriend.States.ELDALIA) {
				FacebookContactFriend fbcFriend = new FacebookContactFriend(0, null, null, null, null, null, null, null);
				fbcFriend.fb_id = friend.fb_id;
				fbcFriend.acctID = -1;
				fbcFriend.name = friend.name;
				fbcFriend.emailAddresses = null;
				fbcFriend.mailCity = friend.mailCity;
				fbcFriend.mailState = friend.mailState;
				fbcFriend.mailCountry = friend.mailCountry;
				fbcFriend.inviteEmailAddress = "";
				fbcFriend.picture = friend.picImage;
				this.usingEldaliaList.add(fbcFriend);
			}
		}
		if (this.contactFriendList != null) {
			for (ContactFriend friend : this.contactFriendList) {
				if (friend.state == ContactFriend.States.ELDALIA) {
					FacebookContactFriend fbcFriend = new FacebookContactFriend(0, null, null, null, null, null, null, null);
					// Contacts get an empty fb_id, so their rows take the email-invite branch and
					// send inviteEmailAddress. Their Bitmap photo is wrapped in a drawable to
					// match the Facebook entries.
					fbcFriend.fb_id = "";
					fbcFriend.acctID = friend.acctID;
					fbcFriend.name = friend.name;
					fbcFriend.emailAddresses = friend.emailAddresses;
					fbcFriend.mailCity = friend.mailCity;
					fbcFriend.mailState = friend.mailState;
					fbcFriend.mailCountry = friend.mailCountry;
					fbcFriend.inviteEmailAddress = friend.inviteEmailAddress;
					fbcFriend.picture = new BitmapDrawable(friend.picture);
					this.usingEldaliaList.add(fbcFriend);
				}
			}
		}

        if (usingEldaliaList.size() != 0) {
		    // The sort uses String.compareTo, which is case-sensitive. "Zoe" therefore sorts
		    // before "adam", because uppercase letters have lower character codes.
		    Collections.sort(this.usingEldaliaList, new Comparator<FacebookContactFriend>() {
                @Override
                public int compare(FacebookContactFriend friend1, FacebookContactFriend friend2) {
                    String name1 = friend1.name;
                    String name2 = friend2.name;
                    return name1.compareTo(name2);
                }
            });
        }

        listUsingEldaliaEmpty = (TextView) findViewById(R.id.list_using_eldalia_empty);
        listUsingEldalia = (ListView) findViewById(R.id.list_using_eldalia);
        if (usingEldaliaList.size() == 0) {
            listUsingEldalia.setVisibility(View.GONE);
            // When neither condition holds (some source has entries but none use Eldalia), the
            // empty text keeps whatever the layout or an earlier call set.
            if (facebookFriendList.size() == 0  &&  contactFriendList == null) {
                listUsingEldaliaEmpty.setText(R.string.facebook_friends_none_and_contacts_not_sent);
            }
            else if (facebookFriendList.size() == 0  &&  contactFriendList.size() == 0) {
                listUsingEldaliaEmpty.setText(R.string.facebook_friends_none_and_contacts_none);
            }
            listUsingEldaliaEmpty.setVisibility(View.VISIBLE);
        }
        else {
            listUsingEldaliaEmpty.setVisibility(View.GONE);

            listUsingEldalia.setVisibility(View.VISIBLE);
            FacebookContactFriendAdapter mUsingAdapter = new FacebookContactFriendAdapter(this, usingEldaliaList);
            listUsingEldalia.setAdapter(mUsingAdapter);
            listUsingEldalia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // A tap on an INVITE row turns it to NO_INVITE and shows the add icon. A tap
                    // on an INVITED row opens a confirmation dialog. A tap on a NO_INVITE row does
                    // nothing.
                    final FacebookContactFriend friend = usingEldaliaList.get(position);
                    final ImageButton friendSelectButton = (ImageButton) view.findViewById(R.id.friend_select_button);
                    FacebookContactFriend.InviteStates inviteFriend = friend.inviteFriend;
                    if (inviteFriend == FacebookContactFriend.InviteStates.INVITE) {
                        inviteFriend = FacebookContactFriend.InviteStates.NO_INVITE;
                        friendSelectButton.setImageResource(R.drawable.addbutton30x30);
                        usingEldaliaList.get(position).inviteFriend = inviteFriend;
                    }
                    else if (inviteFriend == FacebookContactFriend.InviteStates.INVITED) {
                        new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int num) {
                                // A non-empty fb_id means the row came from Facebook, so the
                                // invite goes by Facebook id. Contact rows carry "" and fall
                                // through to the email branch.
                                if (friend.fb_id.length() != 0) {
                                    ArrayList<String> facebookIDs = new ArrayList<String>();
                                    facebookIDs.add(friend.fb_id);
                                    new AddFBFriendsTask((AddFBFriendsTask.AddFBFriendsInviter) context, facebookIDs).execute();
                                }
                                else {
                                    // A new list, so addresses sent earlier are not sent again.
                                    emailAddresses = new ArrayList<String>();
                                    emailAddresses.add(usingEldaliaList.get(position).inviteEmailAddress);
                                    new FriendInviteTask((FriendInviteTask.FriendInviter) context, emailAddresses).execute();
                                }
                                progressDialog.show();

                                // After OK the row keeps state INVITED and shows a checkmark, so a
                                // later tap opens the dialog again.
                                friendSelectButton.setImageResource(R.drawable.checkmark30x30);
                                friend.inviteFriend = FacebookContactFriend.InviteStates.INVITED;
                            }})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int num) {
                                dlg.dismiss();
                                // Cancel sets the row to INVITE, so the next tap moves it to
                                // NO_INVITE instead of opening the dialog.
                                friend.inviteFriend = FacebookContactFriend.InviteStates.INVITE;
                            }})
                        .setMessage(getString(R.string.inviting) + " " + getString(R.string.friend) + ": " + friend.name + "  " + getString(R.string.to_be_eldalia_friend_once_accept_appear_in_list)).show();
                    }
                }
            });
        }

        TextView listNotUsingEldaliaEmpty = (TextView) findViewById(R.id.list_not_using_eldalia_empty);
        listNotUsingEldalia = (ListView) findViewById(R.id.list_not_using_eldalia);
        // Nothing has been sent yet, so the empty text keeps its layout default and the list stays
        // hidden.
        if (contactFriendList == null) {
            listNotUsingEldaliaEmpty.setVisibility(View.VISIBLE);
            listNotUsingEldalia.setVisibility(View.GONE);
        }
        else if (contactFriendList.size() == 0) {
            listNotUsingEldalia.setVisibility(View.GONE);
            listNotUsingEldaliaEmpty.setText(R.string.address_book_empty);
            listNotUsingEldaliaEmpty.setVisibility(View.VISIBLE);
        }
        else {
            listNotUsingEldaliaEmpty.setVisibility(View.GONE);

            listNotUsingEldalia.setVisibility(View.VISIBLE);
            if (notUsingEldaliaList == null) {
                notUsingEldaliaList = new ArrayList<ContactFriend>();
            }
            else {
                notUsingEldaliaList.clear();
            }
            for (ContactFriend friend : contactFriendList) {
                // Only contacts the server marked NOT_ELDALIA are listed here; ELDALIA ones are
                // shown in the upper list instead.
                if (friend.state == ContactFriend.States.NOT_ELDALIA) {
                    notUsingEldaliaList.add(friend);
                }
            }

            ContactFriendAdapter mAdapter = new ContactFriendAdapter(this, notUsingEldaliaList);
            listNotUsingEldalia.setAdapter(mAdapter);

            listNotUsingEldalia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This handler follows the same state rules as the upper list. The email list
                    // is built before the dialog opens, but OK sends whatever emailAddresses holds
                    // when it is pressed.
                    final ContactFriend friend = notUsingEldaliaList.get(position);
                    ContactFriend.InviteStates inviteFriend = friend.inviteFriend;
                    if (inviteFriend == ContactFriend.InviteStates.INVITE) {
                        inviteFriend = ContactFriend.InviteStates.NO_INVITE;
                        ImageButton friendSelectButton = (ImageButton) view.findViewById(R.id.contacts_friend_select_button);
                        friendSelectButton.setImageResource(R.drawable.addbutton30x30);
                        notUsingEldaliaList.get(position).inviteFriend = inviteFriend;
                    }
                    else if (inviteFriend == ContactFriend.InviteStates.INVITED) {
                        // A new list for each row, so a cancelled or earlier address is not sent
                        // with this one.
                        emailAddresses = new ArrayList<String>();
                        emailAddresses.add(notUsingEldaliaList.get(position).inviteEmailAddress);
                        final ImageButton friendSelectButton = (ImageButton) view.findViewById(R.id.contacts_friend_select_button);
                        new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int num) {
                                new FriendInviteTask((FriendInviteTask.FriendInviter) context, emailAddresses).execute();
                                progressDialog.show();

                                friendSelectButton.setImageResource(R.drawable.checkmark30x30);
                                friend.inviteFriend = ContactFriend.InviteStates.INVITED;
                            }})
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int num) {
                                    dlg.dismiss();
                                    friend.inviteFriend = ContactFriend.InviteStates.INVITE;
                                }})
                            .setMessage(getString(R.string.inviting) + " " + friend.name + " " + getString(R.string.friend) + " " + getString(R.string.to_eldalia_when_accept_appear_in_list)).show();
                    }
                }
            });
        }
	}

    //update the list if results are ready.  If not, start a timer to check again
	private boolean resultsReady(ArrayList<Friend> friends) {
		// Returns true without redrawing when friends is loaded. When friends is null, it starts
		// TimerCheckReadyTask with the progress dialog; this activity's isReady reports
		// app.isLoaded(FRIENDS), and timerCheckReadyComplete loads the list and redraws.
		boolean ready = true;
		if (friends == null) {
			new TimerCheckReadyTask(this, this.progressDialog).start();
			ready = false;	
		}
		return ready;
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the progress and error dialogs so neither stays attached to the window while
        // the activity is paused.
        this.progressDialog.dismiss();
        this.errDialog.dismiss();
        fbActions.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        fbActions.onDestroy();
    }
    
    /**
     * 
     * @return quoted, comma-separated email addresses of the friends and the user, or null if there are no friends
     */
    private String formatFriendsList() {
		//--- can't add same friend twice
    	if (this.friends.size() >= 1) {
    		String result = new String();
    		for (Friend friend : this.friends) {
    			result += "'" + friend.email_address + "', "; 
    		}
    	    result += "'" + getUserEmail() + "'";
    	    return result;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Gets the user's e-mail address from the Shared Preferences
     */
    private String getUserEmail() {
    	// Reads the private app preferences; "uname" holds the signed-in address, and "" is
    	// returned when it is absent.
    	SharedPreferences prefs = getSharedPreferences(OzApplication.APPLICATION_PREFS, Context.MODE_PRIVATE);
        
        return prefs.getString("uname", "");
    }

    /**
     * returns arraylist of ContactFriend for the visible contacts with email addresses that are not already friends
     */
     private ArrayList<ContactFriend> loadContacts() {


        // Only contacts in visible groups are read, ordered by the upper-cased display name so
        // that letter case does not affect the order.
        String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
        String formatedFriendsList = this.formatFriendsList();
        String sortOrder = "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ")";

    	ArrayList<ContactFriend> friendList = new ArrayList<ContactFriend>();
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, sortOrder);
        
		// With no matching contacts, an empty list is returned, and refreshList then shows the
		// address_book_empty message.
		if (cur.getCount() > 0) {
		    while (cur.moveToNext()) {
		        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 

		        Long photoID = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)); 

		        ArrayList<String> emails = new ArrayList<String>();
		        // One query per contact for all of its email rows. Null values and addresses that
		        // fail checkEmail are skipped.
		        Cursor emailCur = cr.query(
		                ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
		                null,
		                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
		                new String[]{id}, null);
		        while (emailCur.moveToNext()) {
		            String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		            if(email != null && this.checkEmail(email)) {
		            	emails.add(email);
		            }
		        }
		        // The invite address is set only when exactly one valid email remains. A contact
		        // with two valid emails keeps "" as its invite address.
		        String inviteEmail = "";
		        if(emails.size() == 1) {
		        	inviteEmail = emails.get(0);
		        }
		        emailCur.close();

		        // A null list means the user has no loaded friends, so no contact is filtered out
		        // at this step.
		        if(formatedFriendsList != null) {// if the user has friends
			        if(!emails.isEmpty()) {// if has email address in address book
			        	for(String email : emails) {// if any of them are already friend's email address
			        		// formatFriendsList also holds the user's own address, so a contact
			        		// whose email matches a friend or the user is dropped. The quotes make
			        		// it match whole addresses only.
			        		if(formatedFriendsList.contains("'" + email + "'")) {
			        			emails.clear();// skip permanently (no invite) 
			        			break;// out of for
			        		}
			        	}
			        }
		        }
		        
		        // A contact is kept only if it has at least one valid email and none of its emails
		        // matched the friends string; otherwise it is left out of the result.
		        if(!emails.isEmpty()) {// if has email addresses in address book to compare against friends
			        String city = "";
			        String state = "";
			        String country = "";
			        //get address
			        String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			        String[] addrWhereParams = new String[]
			                 { id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
			                Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
			                while (addrCur.moveToNext())
			                {
			                        // TYPE comes back as text, so blank values are skipped before
			                        // Integer.parseInt. If several home addresses exist, the last
			                        // one read wins because each overwrites the previous.
			                        String type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

			                        //only get home address
			                        if (type != null && StringUtils.isNotBlank(type.trim()) && Integer.parseInt(type) == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
			                        {
			                        	city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
			                        	state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
			                        	country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

			                        }
			                }
			            addrCur.close();
		            
			            Bitmap photoBMP = null;
			            // PHOTO_ID is the id of a Data row, and its PHOTO blob is decoded into a
			            // Bitmap. The photo stays null when the id is not positive, the row is
			            // missing or the blob is null.
			            if (photoID > 0 ) {
			                Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
			                Cursor photoCur = cr.query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
			                if (photoCur.moveToFirst()) {
			                    byte[] data = photoCur.getBlob(0);
			                    if (data != null) {
			                        photoBMP = BitmapFactory.decodeByteArray(data, 0, data.length);
			                    }
			                }
			                photoCur.close();
			            }

			            // Every contact is created with id 0. The server-side state and the invite
			            // state are left to the ContactFriend constructor and FilterContactsTask.
			            friendList.add(new ContactFriend(0, name, photoBMP, emails, inviteEmail, city, state, country));
		        }
		    }
		} else {
			cur.close();
			return friendList;
		}
		cur.close();
        return friendList;
    }
    
    /**
     * Uses regex to verify that email address format meets basic criteria
     * @param email 
     * @return true if email address meets criteria, false otherwise
     */
    private boolean checkEmail(String email) {
    	// matches() requires the whole address to fit the pattern, not just a substring of it.
    	return this.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

	@Override
	public boolean isReady() {
		return this.app.isLoaded(OzState.FRIENDS);
	}

	@Override
	public void timerCheckReadyComplete() {
		// Called once the friends list has loaded. The list is read again here because it was null
		// when onResume ran.
		this.friends = app.getFriends();
		this.refreshList();
	}
	
	@Override
	public void AddFBFriendsInviterComplete(String errMsg) {
        this.progressDialog.hide();

        // Only messages longer than 3 characters count as errors, so null or very short strings
        // are ignored. No dialog is shown once the activity is finishing.
        if (errMsg != null  &&  errMsg.length() > 3) {
			if (!this.isFinishing()) {
				this.errDialog.setMessage(errMsg);
				this.errDialog.show();
			}
		}
	}

    public void friendsInviteComplete(String errMsg) {
        this.progressDialog.hide();

        // Uses the same error rule as the other callbacks. The lists are not redrawn after an
        // invite.
        if (errMsg != null  &&  errMsg.length() > 3) {
            if (!this.isFinishing()) {
                this.errDialog.setMessage(errMsg);
                this.errDialog.show();
            }
        }
    }

    @Override
    public void filterContactsComplete(String errMsg) {
        this.progressDialog.hide();
        if (errMsg != null  &&  errMsg.length() > 3) {
            if (!this.isFinishing()) {
                this.errDialog.setMessage(errMsg);
                this.errDialog.show();
            }
        }
        else {
            // The lists are redrawn only on success. After an error, they keep showing their
            // earlier contents.
            this.refreshList();
        }
    }

    @Override
    public void updateUI(FaceBookActions.LogInID id) {
        // Runs the friend fetch after login, whatever login id is reported; the results arrive in
        // userFriends.
        fbActions.getUserFriends();
    }

    public void showPublishResult(String alertMessage) {  // don't do anything
    }

    @Override
    public void userFriends(List<GraphUser> fbFriends) {
        ArrayList<String> facebookIDs = new ArrayList<String>();
        // A new list, so friends fetched by an earlier tap are not listed twice.
        this.facebookFriendList = new ArrayList<FacebookFriend>();
        for (GraphUser fbFriend : fbFriends) {
            String fbID = fbFriend.getId();
            facebookIDs.add(fbID);
            String loc = "";
            String city = "";
            String state = "";
            String country = "";
            try {
                // A friend with no location throws NullPointerException here, which leaves loc as
                // "".
                loc = (String) fbFriend.getLocation().getProperty("name");//London, England
            } catch(NullPointerException e) {
            }
            if (loc != "") {
                // For "London, England", the comma is at 6, so city is "London" and state is
                // substring(8), which is "England". The country start is 6 + 1 + 7 + 1 = 15, which
                // equals the length, so country is "". In general that start equals loc.length(),
                // and state holds everything after ", ".
                int endCityIndex = loc.indexOf(',');
                if(endCityIndex == -1) {
                    city = loc;
                }
                else {
                    city = loc.substring(0, endCityIndex);
                    state = loc.substring(endCityIndex + 2);
                    country = loc.substring(endCityIndex + 1 + (state.length() + 1));
                }
            }
            // fbActions.getPicURL supplies the picture for each friend, looked up by its Facebook
            // id.
            this.facebookFriendList.add(new FacebookFriend(fbFriend.getId(), fbFriend.getName(), city, state, country, fbActions.getPicURL(fbID)));
        }

    	Toast.makeText(this.context, R.string.fb_matching, Toast.LENGTH_LONG).show();

        // The task gets both the ids and the friend objects; filterFBFriendsComplete redraws the
        // lists when it finishes without error.
        new FilterFBFriendsTask((FilterFBFriendsTask.FilterFBFriends) this.context, facebookIDs, this.facebookFriendList).execute();
        progressDialog.show();
    }

    @Override
    public void filterFBFriendsComplete(String errMsg) {
        // On success the lists are redrawn so that friends marked ELDALIA appear in the upper
        // list.
        this.progressDialog.hide();

        if (errMsg != null  &&  errMsg.length() > 3) {
            if (!this.isFinishing()) {
                this.errDialog.setMessage(errMsg);
                this.errDialog.show();
            }
        }
        else {
            this.refreshList();
        }
    }
}
