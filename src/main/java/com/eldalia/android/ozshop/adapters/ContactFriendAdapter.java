/*
 * Binds contact entries to rows where the user picks an invite email and moves each contact
 * through invite states. getView caches the row widgets in a ViewHolderContacts stored as the row
 * tag. It also stores the row position as the tag of both buttons, so the click listeners look up
 * the current item after a row is recycled. Picking an email in a dialog writes it to the contact
 * and swaps the button for the address text. The state button then steps from NO_INVITE to INVITE,
 * and on the next tap to INVITED, passing the click on to the host activity's list.
 */
package com.eldalia.android.ozshop.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.activities.FriendsAddActivity;
import com.eldalia.android.ozshop.other.ContactFriend;

import java.util.ArrayList;

public class ContactFriendAdapter extends ArrayAdapter<ContactFriend> {
	private static final int layout = R.layout.contact_friend_w_invite_button;
	private        Context context;
	/**
	 * Scratch copy of the state of the contact last tapped; the contact itself holds the lasting
	 * state.
	 */
	private        ContactFriend.InviteStates inviteFriend = ContactFriend.InviteStates.NO_INVITE;

	public ContactFriendAdapter(Context context, ArrayList<ContactFriend> contactFriends) {
		super(context, layout, contactFriends);
		this.context = context;
	}

	/**
	 * Holds a row's widgets so that recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolderContacts {
		protected ImageView imageViewPic;
		protected TextView textViewName;
		protected TextView emailAddressView;
		protected TextView locationView;
		protected ImageButton friendSelectButton;
		protected Button selectEmailButton;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		ViewHolderContacts viewHolder=null;

		if (view == null) {
			// If there's no view to re-use, inflate a brand new view for row
			view = View.inflate(context, layout, null);

			viewHolder = new ViewHolderContacts();
			viewHolder.imageViewPic   = (ImageView)     view.findViewById(R.id.contact_friend_pic);
			viewHolder.textViewName   = (TextView)      view.findViewById(R.id.friend_name);
			viewHolder.selectEmailButton = (Button)     view.findViewById(R.id.email_select_button);
			viewHolder.emailAddressView  = (TextView)   view.findViewById(R.id.contact_friend_email);
			viewHolder.locationView      = (TextView)   view.findViewById(R.id.contact_friend_location);
			viewHolder.friendSelectButton= (ImageButton)view.findViewById(R.id.contacts_friend_select_button);
			
			// These first tags are replaced by the later setTag calls on every bind.
			viewHolder.selectEmailButton.setTag(position);
			viewHolder.friendSelectButton.setTag(position);
			view.setTag( viewHolder );
		} else {
			viewHolder = (ViewHolderContacts) view.getTag();
		}

		ContactFriend friend = getItem(position);  
		if (friend.picture != null) {
			// Set the contact's picture
			viewHolder.imageViewPic.setImageBitmap(friend.picture);
		} else {
			// Set a place holder image
			viewHolder.imageViewPic.setImageDrawable(context.getResources().getDrawable(R.drawable.friend_no_pic50x50));
		}

		// Set the friend's name
		viewHolder.textViewName.setText(friend.name);
		
		// Set the email addr or show the selection button depending if the address has already been selected
		final ViewHolderContacts viewHolderTemp = viewHolder; // Final reference for the click listeners
		
		if (friend.inviteEmailAddress == "") {
			viewHolder.emailAddressView.setVisibility(View.INVISIBLE);
			viewHolder.selectEmailButton.setVisibility(View.VISIBLE);
			// Re-tagging on each bind makes a recycled row's listener read this row's position
			// rather than the one the row was built for.
			viewHolder.selectEmailButton.setTag(position);
			viewHolder.selectEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer getPosition = (Integer) viewHolderTemp.selectEmailButton.getTag();
					final ContactFriend friend = getItem(getPosition);
					
					// Create items for the select email dialog
					CharSequence[] items = friend.emailAddresses.toArray(new CharSequence[friend.emailAddresses.size()]);

					// Handle clicking on an individual email address
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Pick an email");
					// The chosen address is stored on the contact and shown by updating this row's
					// widgets directly, while a toast echoes it.
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							Toast.makeText(context, friend.emailAddresses.get(item), Toast.LENGTH_SHORT).show();

							friend.inviteEmailAddress = friend.emailAddresses.get(item);
							
							viewHolderTemp.selectEmailButton.setVisibility(View.GONE);
							viewHolderTemp.emailAddressView.setVisibility(View.VISIBLE);
							viewHolderTemp.emailAddressView.setText(friend.inviteEmailAddress);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();				
				}
			});				
		} else {
			viewHolder.emailAddressView.setVisibility(View.VISIBLE);
			viewHolder.selectEmailButton.setVisibility(View.GONE);
			viewHolder.emailAddressView.setText(friend.inviteEmailAddress);
		}
		
		// Update the friends city and state
		if (friend.mailCity != null || friend.mailState != null) {
			String mailAddr = "";
			
			// The city, when used, starts the text and the state is appended after a comma, so a
			// row that uses only the state shows text starting with a comma.
			if (friend.mailCity != null && friend.mailCity != "") {
				mailAddr = friend.mailCity;
			}
			
			if (friend.mailState != null && friend.mailState != "") {
				mailAddr += (", " + friend.mailState);
			}
			viewHolder.locationView.setText(mailAddr);
		} else {
			viewHolder.locationView.setText("");
		}
		
		// Set the button image depending on the state of the friend
		int imageRes = R.drawable.addbutton30x30;
		// Any state other than INVITE or INVITED keeps the add image.
		switch (friend.inviteFriend) {
		case INVITE:
			imageRes = R.drawable.invitebutton30x61;
			break;
		case INVITED:
			imageRes = R.drawable.checkmark30x30;
			break;
		default:
			break;
		}
		viewHolder.friendSelectButton.setImageResource(imageRes);

		viewHolder.friendSelectButton.setTag(position);
		viewHolder.friendSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int getPosition = (Integer) viewHolderTemp.friendSelectButton.getTag();
				final ContactFriend friend = getItem(getPosition);
				// Copies the tapped contact's state into the adapter field before the next state
				// is decided.
				inviteFriend = friend.inviteFriend;

				if (inviteFriend == ContactFriend.InviteStates.NO_INVITE) {
					// Without a picked email the state stays NO_INVITE, and only a toast is shown.
					if (friend.inviteEmailAddress == "") {
						Toast.makeText(context, "You must select an email to Invite first!", Toast.LENGTH_LONG).show();
					} else {
						inviteFriend = ContactFriend.InviteStates.INVITE;
						friend.inviteFriend = inviteFriend;							
						viewHolderTemp.friendSelectButton.setImageDrawable(context.getResources().getDrawable(R.drawable.invitebutton30x61));
					}
				} else {
					// From INVITE, and also from INVITED, a tap sets INVITED and forwards a click
					// on this position to the host activity's list; for this cast, context must be
					// a FriendsAddActivity.
					inviteFriend = ContactFriend.InviteStates.INVITED;
					friend.inviteFriend = inviteFriend;							
					((FriendsAddActivity)context).listNotUsingEldalia.performItemClick(v, getPosition, getPosition);
				}
			}});

		return view;
	}
}
