/*
 * Shows the store held by OzApplication as current: a shortened title, the address, a mini map
 * image and its offers in an OfferListAdapter list, themed by the OzState extra. Tapping an offer
 * makes it the current offer and opens DetailStoreRedeemTabs with the same state. On return,
 * onResume puts a redeemed current offer into the NEARBY search results and refreshes the list.
 * The map button asks before opening the maps app at the store's location. checkinComplete
 * receives a CheckinAsyncTask result and shows either its error or the available token count in
 * the check-in dialog.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.OfferListAdapter;
import com.eldalia.android.ozshop.layout.ButtonBar;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OfferSearchResults;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.other.TokensEtcResult;
import com.eldalia.android.ozshop.tasks.CheckinAsyncTask;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.Locale;

/**
 * Activity that lists store details and list of offers.
 * 
 * <p> Derived from {@link ListActivity}
 */
public class StoresDetail extends ListActivity implements CheckinAsyncTask.CheckInTask {

	private OzApplication app;
	private Button 		backButton, mapButton;
	private Store		store;
	private Activity	context;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private LinearLayout topWidgets;
	private OzApplication.OzState ozState;
	private OfferListAdapter adapter;

	/**
	 * Calls base class onCreate and creates screen elements
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OzApplication) getApplication();
		context = this;

		// The caller's state picks the button bar and colors below and is passed on to the offer
		// details screen.
		ozState = (OzApplication.OzState) getIntent().getSerializableExtra("com.eldalia.android.ozshop.OzState"); 
		store = app.getCurrentStore();

		setContentView(R.layout.store_detail);
		TextView storetitle = (TextView) findViewById(R.id.store_title);
		String title = store.name;
		// Titles over 30 characters keep their first 26 plus three dots, so a 35-character name
		// becomes 29 characters; one of exactly 30 is kept whole.
		if(title.length() > 30){
			title = title.substring(0, 26) + "...";
		}
		storetitle.setText(title);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));

		alertDialog = new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int num) {
				dlg.dismiss();
			}
		}).setTitle(R.string.check_in).create();

		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		final NetworkImageView miniMap = (NetworkImageView) findViewById(R.id.store_mini_map);
		// The image is fetched and cached through the shared loader from ImageCacheManager.
		miniMap.setImageUrl(store.miniMapURL, ImageCacheManager.getInstance().getImageLoader());

		mapButton = (Button) findViewById(R.id.store_map_btn);

		// One TextView is made once and reused as the custom title of every map dialog; a view can
		// have only one parent, so each button removes it from the old dialog before the next one
		// adds it.
		final TextView titleDialog = new TextView(this);
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A map dialog closed with back or an outside touch still holds the title view.
				if (titleDialog.getParent() != null)
					((ViewGroup)titleDialog.getParent()).removeView(titleDialog);
				titleDialog.setText(R.string.need_directions);
				titleDialog.setBackgroundColor(Color.WHITE);
				titleDialog.setPadding(10,10,10, 10);
				titleDialog.setGravity(Gravity.CENTER);
				titleDialog.setTextColor(Color.BLACK);
				titleDialog.setTextSize(20);

				// A dialog of its own, so checkinComplete keeps showing its messages in the check-in
				// alertDialog created in onCreate.
				AlertDialog mapDialog = new AlertDialog.Builder(context)
				.setPositiveButton("Open Maps", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
						((ViewGroup)titleDialog.getParent()).removeView(titleDialog);
						dlg.dismiss();
						String geoUriString = getResources().getString(R.string.map_location);
						// The template from map_location has its "0,180" placeholder, then its
						// "1,2" placeholder, replaced by the store latitude and longitude. Each
						// replaceFirst changes only the first match, and %f uses a dot in every
						// locale. Its "Label" placeholder is replaced by the store name as it is,
						// encoded but for its spaces.
						String geoUriString2 = geoUriString.replaceFirst("0,180", String.format(Locale.US, "%f", store.locLat)+","+String.format(Locale.US, "%f",store.locLong));
						geoUriString = geoUriString2.replaceFirst("1,2", String.format(Locale.US, "%f", store.locLat)+","+String.format(Locale.US, "%f",store.locLong));
						geoUriString2 = geoUriString.replace("Label", Uri.encode(store.name, " "));
						Uri geoUri = Uri.parse(geoUriString2);
						Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
						// The explicit class name sends the view intent to the maps app's activity
						// instead of letting the system choose a handler.
						mapCall.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(mapCall);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
						((ViewGroup)titleDialog.getParent()).removeView(titleDialog);
						dlg.dismiss();
					}
				})
				.setCustomTitle(titleDialog)
				.setMessage(R.string.open_map_message)
				.create();

				mapDialog.show();
			}
		});

		topWidgets = (LinearLayout) findViewById(R.id.top_widgets);

		// SEARCH and NEARBY share the nearby label and check-in bar; states not listed keep the
		// layout's colors and set up no button bar.
		switch(ozState){

		case VALUE_CLOUD:
			ButtonBar.setupButtonBar(this, ButtonBar.ButtonBarButton.MY_CLOUD_BUTTON);
			topWidgets.setBackgroundResource(R.drawable.blue_repeat);
			backButton.setBackgroundResource(R.drawable.btn_blue_background);
			break;

		case SEARCH:
		case NEARBY:     
			backButton.setText(R.string.nearby);
			ButtonBar.setupButtonBar(this, ButtonBar.ButtonBarButton.CHECKIN_BUTTON);
			break;

		case GOLD_STORE: 
			ButtonBar.setupButtonBar(this, ButtonBar.ButtonBarButton.GOLDEN_BUTTON);
			topWidgets.setBackgroundResource(R.drawable.repeat_gold);
			backButton.setText(R.string.offer_details);
			backButton.setBackgroundResource(R.drawable.btn_gold_background);
			break;

		default:
			break;
		}

		((TextView) findViewById(R.id.store_name)).setText(store.name);
		((TextView) findViewById(R.id.address1)).setText(store.address1);
		((TextView) findViewById(R.id.address2)).setText(store.address2);
		((TextView) findViewById(R.id.city_state_zip)).setText(store.city+", "+store.state+" "+store.zipcode);

		// The adapter shows store.offerObjs; onResume calls notifyDataSetChanged on it after a
		// redemption.
		adapter = new OfferListAdapter(this, store.offerObjs);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a redeemed current offer is written into the NEARBY results before the list is
		// redrawn; with no current offer, or one not redeemed, nothing changes.
		Offer offer = app.getCurrentOffer();
		if(offer != null && offer.redeemed){
			OfferSearchResults searchResults = app.getSearchResults(OzApplication.OzState.NEARBY);
			searchResults.putOffer(offer);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// Storing the tapped offer as current lets the details screen and this onResume find it.
		app.setCurrentOffer((Offer)lv.getItemAtPosition(position));

		Intent newIntent = new Intent(this, DetailStoreRedeemTabs.class);
		newIntent.putExtra("com.eldalia.android.ozshop.OzState", ozState);
		// The extra names this screen as the caller of the details screen.
		newIntent.putExtra("from", "StoresDetail");
		startActivity(newIntent);
	}

	/**
	 * Checkin complete callback.
	 */
	public void checkinComplete(String errMsg, TokensEtcResult tokensEtcResult) {

		// The progress dialog is hidden on both outcomes, before the message is chosen.
		progressDialog.hide();

		// Over three characters is an error; the title is set again because a success sets
		// checked_in on this same dialog.
		if(errMsg != null && errMsg.length() > 3){
			if(!isFinishing()){
				alertDialog.setTitle(R.string.check_in);
				alertDialog.setMessage(errMsg);
				alertDialog.show();
			}	    	
		}else{
			if(!isFinishing()){
				alertDialog.setTitle(R.string.checked_in);
				// The check_in_tokens string is a format with the token count filled in; only this
				// success path reads tokensEtcResult.
				alertDialog.setMessage(String.format(
						context.getString(R.string.check_in_tokens), tokensEtcResult.availableTokens));
				alertDialog.show();
			}
		}
	}
}
