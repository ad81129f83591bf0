/*
 * Adapts a list of Android Address objects to basic rows, and each row shows the text that the
 * application builds for that address.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

import java.util.ArrayList;

public class AddressAdapter extends ArrayAdapter<Address> {
	private static final int layout = R.layout.row_basic;
	private Context context;
	private OzApplication app;

	public AddressAdapter(Context contextIn, ArrayList<Address> addrs) {
		super(contextIn, layout, addrs);
		context = contextIn;
		app = (OzApplication) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled row is reused as it is, and only its name text is reset for the new position.
		if (convertView == null) {
			view = View.inflate(context, layout, null);
		} else {
			view = convertView;
		}
		Address addr = getItem(position);
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(app.getAddressStr(addr));
		
		return view;
	}
}
