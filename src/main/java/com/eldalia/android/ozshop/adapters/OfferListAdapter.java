/*
 * Binds each Offer to a row_item row: a thumbnail loaded from the offer's url through the shared
 * Volley image loader, the name, the details text and a redeemed stamp. Row views are recycled,
 * with a ViewHolder stored as the view's tag to avoid looking up the views again.
 * StoresWMileageAdapter also uses the row_item layout and never touches its redeemed_image view.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.ArrayList;

/**
 * Lists offers one per row: thumbnail, name, details, and a stamp once the offer is redeemed.
 */
public class OfferListAdapter extends ArrayAdapter<Offer> {
	private static final int layout = R.layout.row_item;
	private Context context;

	public OfferListAdapter(Context context, ArrayList<Offer> offers) {
		super(context, layout, offers);
		this.context = context;
	}

	public static class ViewHolder {
		protected NetworkImageView image;
		protected TextView name;
		protected TextView description;
		protected View redeemedImage;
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
			// The stamp is held as a plain View because only its visibility changes.
			viewHolder.redeemedImage = view.findViewById(R.id.redeemed_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Offer offer = getItem(position);
		// On a recycled row, the image request moves to the url of the offer now bound to it.
		viewHolder.image.setImageUrl(offer.url, ImageCacheManager.getInstance().getImageLoader());
		viewHolder.name.setText(offer.name);
		viewHolder.description.setText(offer.details);
		// The list is redrawn after a redeem, so the stamp follows the offer's current state.
		viewHolder.redeemedImage.setVisibility(offer.redeemed ? View.VISIBLE : View.GONE);
		return view;
	}
}
