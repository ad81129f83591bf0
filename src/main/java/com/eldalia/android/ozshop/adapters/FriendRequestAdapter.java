package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.FriendRequest;

import java.util.ArrayList;

/**
 * Lists friend requests one per row: a checkbox, the requester's name and email address. The
 * checkbox mirrors and sets the request's state, which the accept and decline buttons act on.
 */
public class FriendRequestAdapter extends ArrayAdapter<FriendRequest> {
	private static final int layout = R.layout.friend_request_row;
	private Context context;

	public FriendRequestAdapter(Context context, ArrayList<FriendRequest> requests) {
		super(context, layout, requests);
		this.context = context;
	}

	public static class ViewHolder {
		protected CheckBox checkbox;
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
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.request_checkbox);
			viewHolder.name     = (TextView) view.findViewById(R.id.friend_name);
			viewHolder.email    = (TextView) view.findViewById(R.id.email);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final FriendRequest request = getItem(position);
		viewHolder.name.setText(request.name);
		viewHolder.email.setText(request.email_address);
		// Read again on every bind, so "select all" shows once the list is redrawn.
		viewHolder.checkbox.setChecked(request.state == FriendRequest.States.CHECKED);
		viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request.state = ((CheckBox) v).isChecked() ? FriendRequest.States.CHECKED : FriendRequest.States.UNCHECKED;
			}
		});
		return view;
	}
}
