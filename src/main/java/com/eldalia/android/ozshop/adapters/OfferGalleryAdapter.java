/*
 * Supplies the pages of a Gallery of golden offers, binding each Offer's name, gallery image URL
 * and price to a big_img_2_captions view. The caller passes in the width of every page, and
 * NetworkImageView fetches the image through the shared ImageCacheManager loader. Page views are
 * recycled, with a ViewHolder stored as the view's tag.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.ArrayList;

/**
 * Shows golden offers one per gallery page: the offer's large image, its name and its price in
 * trinkets.
 */
public class OfferGalleryAdapter extends ArrayAdapter<Offer> {
	private static final int layout = R.layout.big_img_2_captions;
	private Context context;
	/**
	 * Page width in pixels, set once by the caller and applied to each newly inflated page;
	 * recycled pages keep the width they already have.
	 */
	private int imgWidth;

	public OfferGalleryAdapter(Context context, ArrayList<Offer> offers, int imgWidth) {
		super(context, layout, offers);
		this.context = context;
		this.imgWidth = imgWidth;
	}

	public static class ViewHolder {
		protected TextView title;
		protected NetworkImageView img;
		protected TextView tokenCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = View.inflate(context, layout, null);
			// Each page is imgWidth wide
			view.setLayoutParams(new Gallery.LayoutParams(imgWidth, Gallery.LayoutParams.WRAP_CONTENT));
			viewHolder = new ViewHolder();
			viewHolder.title      = (TextView) view.findViewById(R.id.title);
			viewHolder.img        = (NetworkImageView) view.findViewById(R.id.img);
			viewHolder.tokenCount = (TextView) view.findViewById(R.id.token_count);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Offer offer = getItem(position);
		viewHolder.title.setText(offer.name);
		// On a recycled page, setImageUrl moves the request to the new URL, so the page shows the
		// image of the offer now bound to it.
		viewHolder.img.setImageUrl(offer.galleryImageURL, ImageCacheManager.getInstance().getImageLoader());
		// Appending the price to an empty string gives its decimal text; for example, a price of
		// 250 shows as 250.
		viewHolder.tokenCount.setText("" + offer.price);
		return view;
	}
}
