package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the offers of one Value Cloud scope (saved, shared or purchased). In edit mode each offer
 * row shows a checkbox. Shared offers are grouped under a header row naming the friend who shared
 * them; header rows have no checkbox.
 */
public class ValueCloudOfferAdapter extends ArrayAdapter<Offer> {
	private static final int layout = R.layout.gold_row_item;
	private static final int headerLayout = R.layout.shared_friend_row;
	private Context context;
	private boolean editMode;

	public ValueCloudOfferAdapter(Context context, OzApplication.OzState scope, ArrayList<Offer> offers, boolean editMode) {
		super(context, layout, scope == OzApplication.OzState.SHARED ? withSharerHeaders(context, offers) : offers);
		this.context = context;
		this.editMode = editMode;
	}

	/**
	 * Sorts the shared offers by sharer and puts a header offer before each sharer's group. The rows
	 * are built in a copy, because the list passed in is the live search results.
	 */
	private static ArrayList<Offer> withSharerHeaders(Context context, ArrayList<Offer> offers) {
		ArrayList<Friend> friends = ((OzApplication) context.getApplicationContext()).getFriends();
		ArrayList<Offer> sorted = new ArrayList<Offer>(offers);
		Collections.sort(sorted, new Offer.SharedOfferComparator());
		ArrayList<Offer> rows = new ArrayList<Offer>();
		for (Offer offer : sorted) {
			if (rows.isEmpty() || rows.get(rows.size() - 1).shared_by != offer.shared_by) {
				Offer header = new Offer(0, null, null, null, null, 0);
				header.shared_by = offer.shared_by;
				// An empty name still marks the row as a header when the friend is not known.
				header.friendWhoShared = "";
				if (friends != null) {
					for (Friend friend : friends) {
						if (friend.friend_id == offer.shared_by) {
							header.friendWhoShared = friend.name;
						}
					}
				}
				rows.add(header);
			}
			rows.add(offer);
		}
		return rows;
	}

	public static class ViewHolder {
		protected CheckedTextView checkbox;
		protected NetworkImageView image;
		protected TextView name;
		protected TextView description;
		protected View redeemedImage;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).headerItem() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Offer offer = getItem(position);

		if (offer.headerItem()) {
			if (view == null) {
				view = View.inflate(context, headerLayout, null);
			}
			((TextView) view.findViewById(R.id.friend_name)).setText(offer.friendWhoShared);
			return view;
		}

		ViewHolder viewHolder;
		if (view == null) {
			view = View.inflate(context, layout, null);
			viewHolder = new ViewHolder();
			viewHolder.checkbox    = (CheckedTextView) view.findViewById(R.id.checkbox);
			viewHolder.image       = (NetworkImageView) view.findViewById(R.id.image);
			viewHolder.name        = (TextView) view.findViewById(R.id.name);
			viewHolder.description = (TextView) view.findViewById(R.id.description);
			viewHolder.redeemedImage = view.findViewById(R.id.redeemed_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.checkbox.setVisibility(editMode ? View.VISIBLE : View.GONE);
		viewHolder.checkbox.setChecked(offer.toBeDeleted);
		viewHolder.image.setImageUrl(offer.url, ImageCacheManager.getInstance().getImageLoader());
		viewHolder.name.setText(offer.name);
		viewHolder.description.setText(offer.details);
		viewHolder.redeemedImage.setVisibility(offer.redeemed ? View.VISIBLE : View.GONE);
		return view;
	}
}
