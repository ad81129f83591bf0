/*
 * Binds each Store to a row_item row: a logo loaded from the store's url through the shared Volley
 * image loader, the name, and a description built from a format string resource. The showOffers
 * flag, fixed when the adapter is built, picks one of two formats: distance only, or distance with
 * the number of offers. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.ArrayList;

/**
 * Lists stores one per row: logo, name and distance in miles, plus the number of offers when
 * asked for.
 */
public class StoresWMileageAdapter extends ArrayAdapter<Store> {
	private static final int layout = R.layout.row_item;
	private Context context;
	/**
	 * False unless the three-argument constructor asks for the offer count.
	 */
	private boolean showOffers;

	public StoresWMileageAdapter(Context context, ArrayList<Store> stores) {
		// The two-argument form gives the distance-only description.
		this(context, stores, false);
	}

	public StoresWMileageAdapter(Context context, ArrayList<Store> stores, boolean showOffers) {
		super(context, layout, stores);
		this.context = context;
		this.showOffers = showOffers;
	}

	public static class ViewHolder {
		protected NetworkImageView image;
		protected TextView name;
		protected TextView description;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = View.inflate(context, layout, null);
			viewHolder = new ViewHolder();
			viewHolder.image       = (NetworkImageView) view.findViewById(R.id.image);
			viewHolder.name        = (TextView) view.findViewById(R.id.name);
			viewHolder.description = (TextView) view.findViewById(R.id.description);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Store store = getItem(position);
		viewHolder.image.setImageUrl(store.url, ImageCacheManager.getInstance().getImageLoader());
		viewHolder.name.setText(store.name);
		if (showOffers) {
			// The format gets getDistance() as its first argument and numOffers as its second, so
			// the resource's placeholders must follow that order and those types.
			viewHolder.description.setText(String.format(context.getString(R.string.distance_offers_avail),
					store.getDistance(), store.numOffers));
		} else {
			viewHolder.description.setText(String.format(context.getString(R.string.store_distance),
					store.getDistance()));
		}
		return view;
	}
}
