/*
 * Binds each FriendInvite to a friend_invite_row row, with its email address in the email view and
 * its name in txt2. Rows are recycled through a ViewHolder stored as the view's tag, so the child
 * views are looked up only when a row is first inflated.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.FriendInvite;

import java.util.ArrayList;

/**
 * Lists the friend invitations the user has sent: email address and name.
 */
public class FriendInviteAdapter extends ArrayAdapter<FriendInvite> {
	private static final int layout = R.layout.friend_invite_row;
	private Context context;

	/**
	 * The invites are null until they have been loaded; that lists nothing.
	 */
	public FriendInviteAdapter(Context context, ArrayList<FriendInvite> invites) {
		// The empty list made for a null argument is a new one that no caller holds, so invites
		// loaded later reach the screen only through this adapter's own add methods or through a
		// new adapter.
		super(context, layout, invites == null ? new ArrayList<FriendInvite>() : invites);
		this.context = context;
	}

	public static class ViewHolder {
		protected TextView email;
		protected TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = View.inflate(context, layout, null);
			viewHolder = new ViewHolder();
			viewHolder.email = (TextView) view.findViewById(R.id.email);
			viewHolder.name  = (TextView) view.findViewById(R.id.txt2);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		FriendInvite invite = getItem(position);
		viewHolder.email.setText(invite.email_address);
		viewHolder.name.setText(invite.name);
		return view;
	}
}
