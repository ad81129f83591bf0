/*
 * Binds each Friend in a list to a shared_friend_row row that shows a picture, the name and the
 * email address. Row views are recycled: the child views are looked up once, kept in a ViewHolder
 * and stored as the view's tag, so later binds only reset the picture and the two texts.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Friend;

import java.util.ArrayList;

/**
 * Lists the user's friends one per row: picture, name and email address.
 */
public class FriendAdapter extends ArrayAdapter<Friend> {
	private static final int layout = R.layout.shared_friend_row;
	private Context context;

	public FriendAdapter(Context context, ArrayList<Friend> friends) {
		super(context, layout, friends);
		this.context = context;
	}

	public static class ViewHolder {
		protected ImageView picture;
		protected TextView name;
		protected TextView email;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = View.inflate(context, layout, null);
			viewHolder = new ViewHolder();
			viewHolder.picture = (ImageView) view.findViewById(R.id.friend_pic);
			viewHolder.name    = (TextView) view.findViewById(R.id.friend_name);
			viewHolder.email   = (TextView) view.findViewById(R.id.friend_email);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Friend friend = getItem(position);
		// Both branches set an image, so a recycled row never keeps the picture of the friend it
		// showed before.
		if (friend.picture != null) {
			// The picture of the matching device contact
			viewHolder.picture.setImageBitmap(friend.picture);
		} else {
			viewHolder.picture.setImageResource(R.drawable.friend_no_pic50x50);
		}
		viewHolder.name.setText(friend.name);
		viewHolder.email.setText(friend.email_address);
		return view;
	}
}
