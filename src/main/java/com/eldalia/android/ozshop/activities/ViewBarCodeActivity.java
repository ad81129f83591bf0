/*
 * Shows the offer the application holds as current, redeems it, and then waits for a follow-up
 * list reload before the screen closes. onCreate starts a check-in task and a redeem task when the
 * offer is not yet redeemed. It then fills one layout either with a text and details view or with
 * a web view for the barcode. redeemComplete marks the offer redeemed and may start one of three
 * search tasks, whose callbacks all meet in handleVCLoadComplete. The done button and that handler
 * share wait4Loading and acctInfoDoneLoading, so a tap made while tasks are still running is
 * carried out when loading ends.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.TokensEtcResult;
import com.eldalia.android.ozshop.tasks.CheckinAsyncTask;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.RedeemOfferTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.SharedSearchTask;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewBarCodeActivity extends Activity implements CheckinAsyncTask.CheckInTask, RedeemOfferTask.RedeemingOffer, SavedSearchTask.SavedSearcher, SharedSearchTask.SharedSearcher, PurchasedSearchTask.PurchasedSearcher {
	private NetworkImageView	offerImg;
	private TextView			offerDescrView;
	private TextView			offerExpirationView;
	private TextView			offerDetailsView;
	private TextView			offerBarcodeTextView;
	private OzApplication		app;
	private Context				context;
	private Offer				offer;
	private ProgressDialog		progressDialog;
	private AlertDialog			alertDialog;
	private Button				doneButton;
	/**
	 * Set when the done button is tapped before loading has finished; handleVCLoadComplete then
	 * performs the close that the tap asked for.
	 */
	private boolean				wait4Loading;
	/**
	 * Set by handleVCLoadComplete once any search task reports back, error or not; it lets a gold
	 * offer close at once from the done button.
	 */
	private boolean				acctInfoDoneLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		app = (OzApplication) getApplication();
		
		// The offer comes from the application object and must be non-null here, since its fields
		// are read right away.
		offer = app.getCurrentOffer();
		
		if (!offer.redeemed) {
			// Checks in at the first local store of the offer, so localStoreObjs must hold at
			// least one entry; its callback, checkinComplete, does nothing.
			new CheckinAsyncTask(ViewBarCodeActivity.this, context, offer.localStoreObjs.get(0)).execute();
			// The result arrives in redeemComplete, which drives the rest of the loading.
			new RedeemOfferTask(ViewBarCodeActivity.this, context, offer).execute();
		}
		
		progressDialog = new ProgressDialog(ViewBarCodeActivity.this);
		progressDialog.setMessage(getString(R.string.please_wait));

		// One dialog is reused for every error, and its OK button closes the screen, so any error
		// shown through it ends the activity.
		alertDialog = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int num) { 
				dlg.dismiss();
				finish();
			}
		}).create();

		// QR and UPC codes come as numbers in the barcode text, which the details layout shows.
		switch (Offer.fromInt(offer.barcode_type)) {
		case QR:
		case UPC:
			showOfferDetails();
			break;
		case IMAGE:
			showBarCode();
			break;
		case DETAILS:
			showOfferDetails();
			break;
		case HTML:
			showBarCode();
			break;
		case UNKNOWN:
			alertDialog.setMessage(getString(R.string.unknown_barcode_type));
			alertDialog.show();
			// Returning here skips the done-button setup, which needs the layout that only the
			// show methods set.
			return;
		default:
			break;
		}
		
		doneButton = (Button) findViewById(R.id.done_button);
		doneButton.setVisibility(View.VISIBLE);	
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (offer.golden_offer) { // Gold offers just close this screen
					if (offer.redeemed || acctInfoDoneLoading) {
						finish();
					} else {
						// Wait for the account info to finish loading
						progressDialog.show();
						wait4Loading = true;
					}
				} else {
					// A redeemed non-gold offer moves on to RedeemedActivity; otherwise the same
					// move is made later from handleVCLoadComplete.
					if (offer.redeemed) {
						context.startActivity(new Intent(context, RedeemedActivity.class));
						finish();
					} else {
						// Wait for the redeem and search tasks to finish
						progressDialog.show();
						wait4Loading = true;
					}
				}
			}
		});
	}
	
	/**
	 * Fills the shared layout with image, name, expiry, barcode text and details, and hides the
	 * web view that showBarCode uses.
	 */
	private void showOfferDetails() {
		setContentView(R.layout.offer_redeem_details_w_img);
		
		offerImg = (NetworkImageView) findViewById(R.id.offer_thumbnail_img);
		
		offerImg.setDefaultImageResId(R.drawable.eldalia_logo);
		// NetworkImageView shows the logo until the image at the offer URL loads through the
		// shared Volley image loader.
		offerImg.setImageUrl(offer.url, ImageCacheManager.getInstance().getImageLoader());
		
		offerDescrView = (TextView) findViewById(R.id.offer_descr);
		offerDescrView.setText(offer.name);

		offerExpirationView = (TextView) findViewById(R.id.offer_expiration);
		
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		Date date = null;
		try {
			// Expiry is read as year-month-day; a null or unparsable value leaves date null, and
			// the expiry line is then blank.
			date = offer.expires == null ? null : inputFormat.parse(offer.expires);
		} catch (ParseException e) {
		}
		// Renders the full month name, a two-digit day and the year in US English; the expires
		// string is put in front.
		SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy",Locale.US);
		String strDate = date != null ? outputFormat.format(date) : null;

		if (strDate != null) {
			strDate = getString(R.string.expires) + " " + strDate;
			offerExpirationView.setTypeface(null, Typeface.BOLD);
			offerExpirationView.setText(strDate);
		} else {
			offerExpirationView.setText(null);
		}

		String barcodeStr = offer.barcode_text;
		// A null barcode text, or the text "0", leaves the barcode view as the layout defines it.
		if (barcodeStr != null && !barcodeStr.equals("0")) {
			offerBarcodeTextView = (TextView) findViewById(R.id.barcode_text);
			// Texts containing PROMOTRACK are split at each space onto new lines and enlarged, so
			// a text with two spaces shows as three lines at size 38.
			if (barcodeStr.contains("PROMOTRACK")) {
				barcodeStr = barcodeStr.replace(" ", "\n");
				offerBarcodeTextView.setTextSize(38);
			} else {
				offerBarcodeTextView.setTextSize(18);
			}
			offerBarcodeTextView.setText(barcodeStr);
		}
		
		offerDetailsView = (TextView) findViewById(R.id.offer_details);
		offerDetailsView.setText(offer.details);
		
		findViewById(R.id.webview_url).setVisibility(View.GONE);
	}

	/**
	 * Builds the same header as showOfferDetails, but the barcode is loaded from the offer's
	 * barcodeURL into a web view, and the details text is hidden.
	 */
	private void showBarCode() {
		setContentView(R.layout.offer_redeem_details_w_img);
		
		offerImg = (NetworkImageView) findViewById(R.id.offer_thumbnail_img);
		
		offerImg.setDefaultImageResId(R.drawable.eldalia_logo);
		offerImg.setImageUrl(offer.url, ImageCacheManager.getInstance().getImageLoader());
		
		offerDescrView = (TextView) findViewById(R.id.offer_descr);
		offerDescrView.setText(offer.name);

		offerExpirationView = (TextView) findViewById(R.id.offer_expiration);
		
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		Date date = null;
		try {
			date = offer.expires == null ? null : inputFormat.parse(offer.expires);
		} catch (ParseException e) {
		}
		SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy",Locale.US);
		String strDate = date != null ? outputFormat.format(date) : null;

		if (strDate != null) {
			strDate = getString(R.string.expires) + " " + strDate;
			offerExpirationView.setTypeface(null, Typeface.BOLD);
			offerExpirationView.setText(strDate);
		} else {
			offerExpirationView.setText(null);
		}
		
	  	WebView webView = (WebView) findViewById(R.id.webview_barcode);
	  
	    // this WebViewClient subclass loads all hyperlinks in the existing WebView
	    webView.setWebViewClient(new Callback());     
	    webView.loadUrl(offer.barcodeURL);
	    
	    findViewById(R.id.offer_details).setVisibility(View.GONE);
	}
	
	/**
	 * The progress dialog is dismissed so that it does not stay up while the activity is out of
	 * the foreground.
	 */
	protected void onPause() {
		super.onPause();
		
		progressDialog.dismiss();
	}
	
	private class Callback extends WebViewClient { 
		// Let the WebView itself load any new URLs
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return (false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is consumed, so the user leaves through the done button or the error
	    // dialog; other keys return false without reaching the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        return true;
	    }

	    return false;
	}

	@Override
	public void redeemComplete(int offerID, String errStr, TokensEtcResult ter) {
		// Only a message longer than three characters counts as an error; null or a two-character
		// string takes the success branch.
		if (errStr != null && errStr.length() > 3) {
			if (!isFinishing()) { // Only show the error while the activity is still active
				progressDialog.hide();
				
				alertDialog.setMessage(errStr);
				alertDialog.show();
			}
		} else {
			offer.redeemed = true;

			// With a nonzero user_offer_id, the id from the result replaces it and a search task
			// reloads a list: purchased for gold offers, shared when shared_by is set, saved
			// otherwise; each one reports to handleVCLoadComplete.
			if (0 != offer.user_offer_id) {
				
				offer.user_offer_id = ter.extra;
				if (offer.golden_offer) {
					new PurchasedSearchTask(ViewBarCodeActivity.this, context).execute();
				} else {
					if (offer.shared_by != 0) {
						new SharedSearchTask(ViewBarCodeActivity.this, context).execute();
					} else {
						new SavedSearchTask(ViewBarCodeActivity.this, context).execute();
					}
				}
			} else {
				// With a zero id no search task runs, so this path does not reach
				// handleVCLoadComplete and only hides the progress dialog.
				offer.user_offer_id = ter.extra;
				progressDialog.hide();
			}
		}
	}
	
	/**
	 * Common end point of the three search callbacks; it marks loading done and, on success,
	 * carries out a pending done-button tap, opening RedeemedActivity first for non-gold offers.
	 */
	private void handleVCLoadComplete(String errMsg) {
		progressDialog.hide();
		
		acctInfoDoneLoading = true;
		if (errMsg != null && errMsg.length() > 3) {
			if (!isFinishing()) {
				alertDialog.setMessage(errMsg);
				alertDialog.show();
			}
		} else {
			if (wait4Loading) {
				if (!offer.golden_offer) {
					context.startActivity(new Intent(context, RedeemedActivity.class));
				}
				finish();
			}
		}
	}
	
	@Override
	public void savedSearchComplete(String errMsg) {
		handleVCLoadComplete(errMsg);
	}

	@Override
	public void checkinComplete(String errStr, TokensEtcResult ter) {
	}

	@Override
	public void sharedSearchComplete(String errMsg) {
		handleVCLoadComplete(errMsg);
	}

	@Override
	public void purchasedSearchComplete(String errMsg) {
		handleVCLoadComplete(errMsg);
	}
}
