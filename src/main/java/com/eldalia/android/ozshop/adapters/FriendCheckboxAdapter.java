package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Friend;

import java.util.ArrayList;

/**
 * Lists the user's friends by name, each with a check mark that shows whether the friend is to be
 * deleted. FriendsEditActivity toggles the check on a row click.
 */
public class FriendCheckboxAdapter extends ArrayAdapter<Friend> {
	private static final int layout = R.layout.friend_w_checkbox;
	private Context context;

	public FriendCheckboxAdapter(Context context, ArrayList<Friend> friends) {
		super(context, layout, friends);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(context, layout, null);
		}
		Friend friend = getItem(position);
		CheckedTextView checkedTxt = (CheckedTextView) view.findViewById(R.id.checked_txt);
		checkedTxt.setText(friend.name);
		checkedTxt.setChecked(friend.toBeDeleted);
		return view;
	}
}
