/*
 * Shows three offer lists (saved, shared and purchased) built from search results that the
 * application object holds, with an empty-state panel and a shortcut button for each list that has
 * no offers. Each resume calls refreshList, which asks getCurrentOffers for each scope. When a
 * scope's results are still null, resultsReady starts a TimerCheckReadyTask, and its
 * timerCheckReadyComplete callback runs refreshList again. The reload menu item starts three
 * search tasks. Each reports back through a completion callback into handleComplete, which either
 * shows an error or refreshes the lists.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.ValueCloudOfferAdapter;
import com.eldalia.android.ozshop.layout.ButtonBar;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OfferSearchResults;
import com.eldalia.android.ozshop.other.SearchResultsPagedByOffer;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.SharedSearchTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;

/**
 * All four implemented callback interfaces end in refreshList: the three search callbacks go
 * through handleComplete, and the timer callback calls it directly.
 */
public class ValueCloud extends Activity implements SavedSearchTask.SavedSearcher, SharedSearchTask.SharedSearcher, PurchasedSearchTask.PurchasedSearcher, TimerCheckReadyTask.TimerReadyChecker {
	
	private Context context;
	private OzApplication app;
	private ProgressDialog progressDialog;
	/**
	 * Built once in setUpViews and reused for every failed search, with only its message changed
	 * each time.
	 */
	private AlertDialog loadingErrDialog;
	
	private LinearLayout savedEmpty;
	private LinearLayout sharedEmpty;
	private LinearLayout luxeEmpty;
	/**
	 * Each list keeps the previous pass's offers, so getCurrentOffers can return them while new
	 * results are not ready and can find redeemed offers that have dropped out.
	 */
	private ArrayList<Offer> savedOfferList;
	private ArrayList<Offer> sharedOfferList;
	private ArrayList<Offer> luxeOfferList;
	
	/**
	 * These start as the first matching views in the layout, but refreshList points them at
	 * children of whichever empty panel it fills last.
	 */
	private TextView emptyListTitle;
	private ImageView emptyListImage;
	private TextView emptyListDetails;
	private Button manageButton;
	private Button savedEmptyListButton;
	private Button sharedEmptyListButton;
	private Button luxeEmptyListButton;
	
	private OzState ozState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		context = this;
		app = (OzApplication) getApplication();
		// The dialog does not block, so setUpViews below still runs while it is showing. Its
		// button finishes the activity.
		if(!app.connectedToInternet()){
			new AlertDialog.Builder(context)
			.setIcon(R.drawable.cancel)
			.setTitle(getString(R.string.network_down))
			.setMessage(getString(R.string.connection_problem))
			.setPositiveButton(getString(R.string.dismiss), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}})
				.create()
				.show();
		}
		setUpViews();
	}
	
	private void setUpViews(){
		setContentView(R.layout.my_cloud);
		ButtonBar.setupButtonBar(this, ButtonBar.ButtonBarButton.MY_CLOUD_BUTTON);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_offers));
		loadingErrDialog = new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		
		emptyListTitle = (TextView)findViewById(R.id.title_txt);
		emptyListImage = (ImageView)findViewById(R.id.empty_list_img);
		emptyListDetails = (TextView)findViewById(R.id.details_txt);
		manageButton = (Button)findViewById(R.id.manage_button);
		manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ValueCloudEdit.class);
				// The current ozState is passed on, and it is null here because nothing in this
				// class assigns it.
				intent.putExtra("com.eldalia.android.ozshop.OzState", ozState);
				startActivity(intent);
			}
		});
		savedEmpty = (LinearLayout) findViewById(R.id.saved_empty);
		sharedEmpty = (LinearLayout) findViewById(R.id.shared_empty);
		luxeEmpty = (LinearLayout) findViewById(R.id.luxe_empty);
		
		// Each empty panel reuses the same child ids, so the button is looked up inside its own
		// panel rather than through the activity.
		savedEmptyListButton = (Button)savedEmpty.findViewById(R.id.empty_list_btn);
		sharedEmptyListButton = (Button)sharedEmpty.findViewById(R.id.empty_list_btn);
		luxeEmptyListButton = (Button)luxeEmpty.findViewById(R.id.empty_list_btn);
		
		savedEmptyListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab index is stored on the application before Nearby starts, which lets
				// Nearby pick its tab from there.
				app.setNearbyTabSelection(OfferStoreTabsActivity.TAB2_OFFERS_INDEX);
				startActivity(new Intent(context, Nearby.class));
				ValueCloud.this.finish();
			}
		});
		sharedEmptyListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.eldalia.android.ozshop.OzState", OzState.FRIENDS_ADD);
				startActivity(intent);
				ValueCloud.this.finish();
			}
		});
		luxeEmptyListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, GoldStore.class));
				ValueCloud.this.finish();
			}
		});		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// finish() does not return, so refreshList still runs in the same onResume pass.
		if(OzApplication.SIGN_OUT) finish();
		refreshList();		 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * A null result means the scope is still loading. Each such call starts a new
	 * TimerCheckReadyTask, so one refreshList pass can start up to three timers, one per null
	 * scope.
	 */
	private boolean resultsReady(SearchResultsPagedByOffer searchResults){		
		boolean ready = true;
		if(null == searchResults) {
			(new TimerCheckReadyTask(this, progressDialog)).start();
			// Continuously processing results....
			ready = false;
		}
		return ready;
	}
	
	/**
	 * Only the SAVED, SHARED and PURCHASED scopes are handled. If a scope's list is still null,
	 * the loop returns at once, so the scopes after it are not drawn in that pass. For example, a
	 * null saved list leaves the shared and purchased lists untouched until the timer callback
	 * runs refreshList again.
	 */
	private void refreshList(){	
		for(OzState scope : OzState.values()){	
			switch(scope){
			case SAVED:
				savedOfferList = getCurrentOffers(scope, savedOfferList);
				if(savedOfferList!=null){
					final ListView savedList = (ListView) findViewById(R.id.saved_list);					
					if(savedOfferList.isEmpty()){
						savedList.setVisibility(View.GONE);
						savedEmpty.setVisibility(View.VISIBLE);
						emptyListTitle = (TextView)savedEmpty.findViewById(R.id.title_txt);
						emptyListTitle.setText(R.string.no_saved_offers);
						emptyListImage = (ImageView)savedEmpty.findViewById(R.id.empty_list_img);
						// Only the saved and purchased panels set an image. The shared panel keeps
						// whatever its layout gives it.
						emptyListImage.setImageResource(R.drawable.icon_star_off);
						emptyListDetails = (TextView)savedEmpty.findViewById(R.id.details_txt);
						emptyListDetails.setText(R.string.saved_desc);
						
						savedEmptyListButton.setVisibility(View.VISIBLE);
						savedEmptyListButton.setBackgroundResource(R.drawable.btn_orange_background);
						savedEmptyListButton.setText(R.string.shop_saved_offers);
					}else{
						savedEmpty.setVisibility(View.GONE);
						savedList.setVisibility(View.VISIBLE);
						// The adapter and click listener are replaced on every refresh, so each
						// list always shows the offers just stored in its field.
						ValueCloudOfferAdapter adapter = new ValueCloudOfferAdapter(context, scope, savedOfferList, false);
						savedList.setAdapter(adapter);
						savedList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								displayOffer(savedList, view, position);		
							}		            
						});
					}
				}
				else return;
				break;
			case SHARED:
				sharedOfferList = getCurrentOffers(scope, sharedOfferList);
				if(sharedOfferList!=null){
					final ListView sharedList = (ListView) findViewById(R.id.shared_list);
					if(sharedOfferList.isEmpty()){              		                              	
						sharedList.setVisibility(View.GONE);
						sharedEmpty.setVisibility(View.VISIBLE);
						emptyListTitle = (TextView)sharedEmpty.findViewById(R.id.title_txt);
						emptyListTitle.setText(R.string.no_shared_offers);
						emptyListDetails = (TextView)sharedEmpty.findViewById(R.id.details_txt);
						emptyListDetails.setText(R.string.shared_desc);
						
						sharedEmptyListButton.setVisibility(View.VISIBLE);
						sharedEmptyListButton.setBackgroundResource(R.drawable.btn_blue_background);
						sharedEmptyListButton.setText(R.string.add_friends);
					}else{
						sharedEmpty.setVisibility(View.GONE);
						sharedList.setVisibility(View.VISIBLE);						
						ValueCloudOfferAdapter adapter = new ValueCloudOfferAdapter(context, scope, sharedOfferList, false);
						sharedList.setAdapter(adapter);
						sharedList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								displayOffer(sharedList, view, position);
							}
						});
					}
				}
				else return;
				break;
			case PURCHASED:
				luxeOfferList = getCurrentOffers(scope, luxeOfferList);
				if(luxeOfferList!=null){
					final ListView luxeList = (ListView) findViewById(R.id.luxe_list);
					if(luxeOfferList.isEmpty()){    
						luxeList.setVisibility(View.GONE);
						luxeEmpty.setVisibility(View.VISIBLE);
						emptyListTitle = (TextView)luxeEmpty.findViewById(R.id.title_txt);
						emptyListTitle.setText(R.string.no_gold_offers);
						emptyListImage = (ImageView)luxeEmpty.findViewById(R.id.empty_list_img);
						// The purchased empty panel clears any image instead of setting one.
						emptyListImage.setImageDrawable(null);
						emptyListDetails = (TextView)luxeEmpty.findViewById(R.id.details_txt);
						emptyListDetails.setText(R.string.gold_desc);
						
						luxeEmptyListButton.setVisibility(View.VISIBLE);
						luxeEmptyListButton.setBackgroundResource(R.drawable.btn_gold_background);
						luxeEmptyListButton.setText(R.string.shop_gold_offers);
					}else{
						luxeEmpty.setVisibility(View.GONE);
						luxeList.setVisibility(View.VISIBLE);						
						ValueCloudOfferAdapter adapter = new ValueCloudOfferAdapter(context, scope, luxeOfferList, false);
						luxeList.setAdapter(adapter);
						luxeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								displayOffer(luxeList, view, position);
							}
						});
					}
				}
				else return;
				break;
			default:
				break;
			}			
		}
	}
	
	/**
	 * This returns the previous list unchanged while results are not ready, which is null on the
	 * first pass. Once results are ready, the offers for the scope always come from the
	 * application's fresh results.
	 */
	private ArrayList<Offer> getCurrentOffers(OzState scope, ArrayList<Offer> offersList){
		SearchResultsPagedByOffer searchResults = app.getSearchResultsPagedByOffer(scope);
		if(!resultsReady(searchResults)) {
			return offersList;
		}
		else {
			ArrayList<Offer> currentOffers;
			// With no earlier list there can be no redeemed offers to move to Nearby, so the fresh
			// results are used as they are.
			if (offersList != null){
				//If a purchase has been redeemed, the offer is removed from Cloud Results
				//it only appears in Nearby. Move redeemed offers to Nearby.
				//It is possible that an optional offer that was redeemed is also still available
				//do not add it is only removed from the Cloud Results.
				OfferSearchResults searchResultsNB = app.getSearchResults(OzState.NEARBY);
				for(Offer offer : offersList){
					// A redeemed offer that is missing from the fresh results is handed to the
					// Nearby results only. If it also appears in the fresh results, it is left
					// alone so it is not listed twice.
					if(offer.redeemed){
						boolean match = false;
						for (Offer searchOffer : searchResults.getOffers()){
							// Every fresh offer is checked even after a match is found. The match
							// only decides whether the redeemed offer is handed to Nearby.
							if(offer.offer_id == searchOffer.offer_id) match = true;
						}
						if(!match){
							searchResultsNB.putOffer(offer);
						}
					}
				}
				currentOffers = searchResults.getOffers();
			}else{
				offersList = new ArrayList<Offer>();
				currentOffers = searchResults.getOffers();
			}
			return currentOffers;
		}
	}
	
	private void displayOffer(ListView list, View view, int position){
		// Header rows share the list with offers. They are skipped, so only real offers open the
		// detail screen.
		Offer offer = (Offer) list.getItemAtPosition(position);
		if(!offer.headerItem())
		{
			// The chosen offer is handed over through the application rather than the intent. Only
			// the VALUE_CLOUD state travels as an extra.
			app.setCurrentOffer(offer);	
			Intent newIntent = new Intent(this, DetailStoreRedeemTabs.class);
			newIntent.putExtra("com.eldalia.android.ozshop.OzState", OzState.VALUE_CLOUD);
			startActivity(newIntent);
		}
	}

	@Override
	public boolean isReady() {
		// Readiness for the timer check comes from the application's load flag for VALUE_CLOUD,
		// not from the per-scope results that getCurrentOffers reads.
		return app.isLoaded(OzState.VALUE_CLOUD);
	}

	@Override
	public void timerCheckReadyComplete() {
		// The timer reports here once it is done, and the lists are rebuilt from whatever results
		// the application now holds.
		refreshList();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Every menu item other than reload goes to the default Activity handling.
        switch(item.getItemId()){
            default:
               handled = super.onOptionsItemSelected(item);
               break;
            // Reload searches the three lists again. The progress dialog is dismissed in
            // handleComplete when a search task reports back.
            case R.id.reload:
               progressDialog.show();
               new SavedSearchTask(this, context).execute();
               new SharedSearchTask(this, context).execute();
               new PurchasedSearchTask(this, context).execute();
               handled = true;
               break;
        }
        return handled;
    }

	private void handleComplete(String errMsg){
		progressDialog.dismiss();
		 // Messages of three characters or fewer count as success. For example, null or "err"
		 // leads to refreshList, while "Timeout" shows the error dialog.
		 if(errMsg != null && errMsg.length() > 3){
			// The dialog is skipped when the activity is finishing, so a late task callback does
			// not show it over a screen that is closing.
			if (!isFinishing()){
		 		loadingErrDialog.setMessage(errMsg);
		 		loadingErrDialog.show();
			}
		 }else{
			 refreshList();
		 }
	}
	
	@Override
	public void savedSearchComplete(String errMsg) {
		// Each of the three reload tasks comes back separately, so a full reload can dismiss the
		// progress dialog and refresh the lists up to three times.
		handleComplete(errMsg);	
	}

	@Override
	public void sharedSearchComplete(String errMsg) {
		handleComplete(errMsg);		
	}

	@Override
	public void purchasedSearchComplete(String errMsg) {
		handleComplete(errMsg);
	}

}
