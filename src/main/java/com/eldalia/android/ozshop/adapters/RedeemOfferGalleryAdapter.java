/*
 * Supplies the pages of a Gallery of offers being redeemed. Each page is an
 * offer_redeem_details_w_img view, as wide as the caller's imgWidth and as tall as the gallery.
 * Every bind resets the recycled page: thumbnail, name, expiry line, barcode text, and either the
 * details text or a WebView that loads the offer's barcode URL. Which of the last two shows
 * depends on barcode_type, mapped through Offer.fromInt.
 */
package com.eldalia.android.ozshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.ArrayList;

/**
 * Shows the offers being redeemed one per gallery page, as the cashier sees them on
 * ViewBarCodeActivity: thumbnail, name, expiry, and the details or the barcode page.
 */
public class RedeemOfferGalleryAdapter extends ArrayAdapter<Offer> {
	private static final int layout = R.layout.offer_redeem_details_w_img;
	private Context context;
	/**
	 * Page width in pixels from the caller; the height is MATCH_PARENT, where OfferGalleryAdapter
	 * uses WRAP_CONTENT.
	 */
	private int imgWidth;

	public RedeemOfferGalleryAdapter(Context context, ArrayList<Offer> offers, int imgWidth) {
		super(context, layout, offers);
		this.context = context;
		this.imgWidth = imgWidth;
	}

	public static class ViewHolder {
		protected NetworkImageView thumbnail;
		protected TextView descr;
		protected TextView expiration;
		protected TextView barcodeText;
		protected TextView details;
		protected View barcodeView;
		protected WebView barcode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = View.inflate(context, layout, null);
			// Each page is imgWidth wide
			view.setLayoutParams(new Gallery.LayoutParams(imgWidth, Gallery.LayoutParams.MATCH_PARENT));
			viewHolder = new ViewHolder();
			viewHolder.thumbnail   = (NetworkImageView) view.findViewById(R.id.offer_thumbnail_img);
			viewHolder.descr       = (TextView) view.findViewById(R.id.offer_descr);
			viewHolder.expiration  = (TextView) view.findViewById(R.id.offer_expiration);
			viewHolder.barcodeText = (TextView) view.findViewById(R.id.barcode_text);
			viewHolder.details     = (TextView) view.findViewById(R.id.offer_details);
			viewHolder.barcodeView = view.findViewById(R.id.webview_url);
			viewHolder.barcode     = (WebView) view.findViewById(R.id.webview_barcode);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Offer offer = getItem(position);
		// The logo is the default image NetworkImageView shows until the thumbnail from offer.url
		// is loaded.
		viewHolder.thumbnail.setDefaultImageResId(R.drawable.eldalia_logo);
		viewHolder.thumbnail.setImageUrl(offer.url, ImageCacheManager.getInstance().getImageLoader());
		viewHolder.descr.setText(offer.name);
		// A null expiry clears the line; any other value is shown after the expires label, with
		// one space between them.
		viewHolder.expiration.setText(offer.expires == null ? null : context.getString(R.string.expires) + " " + offer.expires);
		// A barcode text of "0" means the offer has none, as on ViewBarCodeActivity.
		viewHolder.barcodeText.setText("0".equals(offer.barcode_text) ? null : offer.barcode_text);
		// A details offer shows its details text; the others show their barcode page.
		boolean details = Offer.fromInt(offer.barcode_type) == Offer.BarcodeType.DETAILS;
		// The details text is set on every bind, even when it is hidden, so a recycled page never
		// keeps the text of an earlier offer.
		viewHolder.details.setText(offer.details);
		viewHolder.details.setVisibility(details ? View.VISIBLE : View.GONE);
		viewHolder.barcodeView.setVisibility(details ? View.GONE : View.VISIBLE);
		// The WebView loads only for barcode offers; on a details page it keeps its earlier
		// content but stays hidden.
		if (!details) {
			viewHolder.barcode.loadUrl(offer.barcodeURL);
		}
		return view;
	}
}
