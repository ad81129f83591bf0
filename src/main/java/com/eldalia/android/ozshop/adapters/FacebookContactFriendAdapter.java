package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.activities.FriendsAddActivity;
import com.eldalia.android.ozshop.other.FacebookContactFriend;

import java.util.ArrayList;

/**
 * Lists Facebook friends and contacts who already use Eldalia, with an add, invite or invited
 * button for each row. A Facebook friend is marked with the Facebook icon, a contact with the
 * people icon.
 */
public class FacebookContactFriendAdapter extends ArrayAdapter<FacebookContactFriend> {
	private static final int layout = R.layout.facebook_contact_friend;
	private Context context;

	public FacebookContactFriendAdapter(Context context, ArrayList<FacebookContactFriend> friends) {
		super(context, layout, friends);
		this.context = context;
	}

	public static class ViewHolder {
		protected ImageView picture;
		protected TextView name;
		protected TextView email;
		protected TextView location;
		protected ImageView icon;
		protected ImageButton friendSelectButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = View.inflate(context, layout, null);
			viewHolder = new ViewHolder();
			viewHolder.picture  = (ImageView) view.findViewById(R.id.friend_pic);
			viewHolder.name     = (TextView) view.findViewById(R.id.friend_name);
			viewHolder.email    = (TextView) view.findViewById(R.id.friend_email);
			viewHolder.location = (TextView) view.findViewById(R.id.friend_location);
			viewHolder.icon     = (ImageView) view.findViewById(R.id.friend_icon);
			viewHolder.friendSelectButton = (ImageButton) view.findViewById(R.id.friend_select_button);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final FacebookContactFriend friend = getItem(position);
		// A contact without a photo comes with a drawable holding no bitmap
		if (friend.picture != null && friend.picture.getIntrinsicWidth() > 0) {
			viewHolder.picture.setImageDrawable(friend.picture);
		} else {
			viewHolder.picture.setImageResource(R.drawable.friend_no_pic50x50);
		}
		viewHolder.name.setText(friend.name);
		viewHolder.email.setText(friend.inviteEmailAddress);

		// City and state as "City, State", leaving out whichever is missing
		String location = friend.mailCity == null ? "" : friend.mailCity;
		if (friend.mailState != null && friend.mailState.length() > 0) {
			location += (location.length() > 0 ? ", " : "") + friend.mailState;
		}
		viewHolder.location.setText(location);
		viewHolder.icon.setImageResource(friend.fb_id.length() != 0 ? R.drawable.facebook_icon20x20 : R.drawable.people20x20);

		// Set the button image depending on the state of the friend
		int imageRes = R.drawable.addbutton30x30;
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

		// The first click marks the friend to invite; the next one marks invited and lets the list's
		// click handler confirm and send the invitation.
		viewHolder.friendSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (friend.inviteFriend == FacebookContactFriend.InviteStates.NO_INVITE) {
					friend.inviteFriend = FacebookContactFriend.InviteStates.INVITE;
					((ImageButton) v).setImageResource(R.drawable.invitebutton30x61);
				} else {
					friend.inviteFriend = FacebookContactFriend.InviteStates.INVITED;
					((FriendsAddActivity) context).listUsingEldalia.performItemClick(v, position, position);
				}
			}
		});
		return view;
	}
}
