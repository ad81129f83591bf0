/*
 * Shows gold-store offers in a horizontal gallery along with the user's available and lifetime
 * token counts. Offers come from the application's paged search results for the GOLD_STORE state;
 * the reload menu item and the load-more button both start a GoldSearchTask, whose callback
 * refreshes the gallery or shows the error. If the results are still missing, a
 * TimerCheckReadyTask polls isReady() and calls timerCheckReadyComplete(), which sets timeOut so
 * the next refresh does not start another timer. Tapping an offer stores it as the current offer
 * and opens the detail screen.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.OfferGalleryAdapter;
import com.eldalia.android.ozshop.layout.ButtonBar;
import com.eldalia.android.ozshop.other.LoadMore;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.SearchResultsPagedByOffer;
import com.eldalia.android.ozshop.tasks.GoldSearchTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;

public class GoldStore extends Activity implements GoldSearchTask.GoldSearcher, TimerCheckReadyTask.TimerReadyChecker {

	private final static double PROPORTION_OF_SCREEN_WIDTH = 0.90;

	private OzApplication		app;
	private Gallery 			gallery;
	private	OfferGalleryAdapter galleryAdapter;
	private	TextView			availableTokenCount;
	private	TextView			lifetimeTokenCount;
	/**
	 * Static, so it holds the value computed by the most recently created instance.
	 */
	private static int			imgWidth;
	private	Context				context;
	private Button 				loadMoreButton;
	private ProgressBar			loadMoreSpinner;	
	private LoadMore			loadMoreIndicator;	
	private ProgressDialog		progressDialog;
	private GestureDetector     gestureDetector;
	View.OnTouchListener 		gestureListener;
	private AlertDialog			loadingErrDialog;
	/**
	 * Reset to false in each onResume(); set to true only after a wait timer finishes.
	 */
	private boolean				timeOut;
	ArrayList<Offer> 			offers;	    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		app		= (OzApplication)getApplication();
		setUpViews();
	}
	// this is called by onCreate()
	private void setUpViews() {

		setContentView(R.layout.gold_store);
		ButtonBar.setupButtonBar(this, ButtonBar.ButtonBarButton.GOLDEN_BUTTON);
		availableTokenCount = (TextView)findViewById(R.id.available_token_count);
		lifetimeTokenCount  = (TextView)findViewById(R.id.total_token_count);

		// get the error dialog ready
		loadingErrDialog = new AlertDialog.Builder(context)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int num) {
						dlg.dismiss();
					}
				}).create();
		// set width of center image based on window width
		imgWidth = (int)(getWindowManager().getDefaultDisplay().getWidth() * PROPORTION_OF_SCREEN_WIDTH);
		// getting the ready for process dialog for getting offers
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_offers));		

		gestureDetector = new GestureDetector(this, new GestureListener());
		// Passes each touch to gestureDetector and returns its result; when that result is false,
		// the gallery handles the event itself.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
    	gallery = (Gallery) findViewById(R.id.gallery);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(gallery.getLayoutParams());
		// Each side margin is 5.5% of imgWidth, so 432 gives (int)23.76 = 23 pixels.
		flp.setMargins((int)(imgWidth*0.055), 0, (int)(imgWidth*0.055), 0);
		gallery.setLayoutParams(flp);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				app.setCurrentOffer((Offer) parent.getItemAtPosition(position));
				// move to details screen
				Intent newIntent = new Intent(context, DetailStoreRedeemTabs.class);
				newIntent.putExtra("com.eldalia.android.ozshop.OzState", OzApplication.OzState.GOLD_STORE);
				startActivity(newIntent);
            }
        });

    	gallery.setOnTouchListener(gestureListener);


    	loadMoreButton  = (Button) findViewById(R.id.load_more_btn);
		loadMoreSpinner = (ProgressBar) findViewById(R.id.load_more_progress);
		loadMoreIndicator = new LoadMore(context, loadMoreButton, loadMoreSpinner);

    	loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get and display more offers
				new GoldSearchTask((GoldStore)context, context, true).execute();
				loadMoreIndicator.setWaiting(true);
			}
		});
	}
	private boolean galleryReady(final SearchResultsPagedByOffer searchResults) {
		return searchResults != null;
	}

	// resultsReady returns false if it starts a timer waiting for the results
	private boolean resultsReady(final SearchResultsPagedByOffer searchResults) {
		boolean ready = true;
		if (galleryReady(searchResults) == false) {
			// When the connection is in the ERROR state no timer is started and true is returned,
			// so the caller must still check for null results.
			if (OzApplication.InternetState.ERROR != app.getInternetStatus()) {
				new TimerCheckReadyTask(this, progressDialog).start();
				ready = false;
			}
		}
		return ready;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(OzApplication.SIGN_OUT){
			// finish() does not end this method, so the token counts and the list are still
			// refreshed afterwards.
			finish();
		}
		availableTokenCount.setText(""+app.getTokens().getAvailable());
		lifetimeTokenCount.setText(""+app.getTokens().getLifetimeTotal());
		timeOut = false;
		refreshList();
	}
	
    // TimerCheckReadyTask calls this
    @Override
    public boolean  isReady() {
    	SearchResultsPagedByOffer searchResults = app.getSearchResultsPagedByOffer(OzApplication.OzState.GOLD_STORE);
    	return galleryReady(searchResults);
    }
    // TimerCheckReadyTask calls this
    @Override
    public void timerCheckReadyComplete() {
    	if (isFinishing() == false) {
    		timeOut = true;
    		refreshList();
    	}
    }
    private void refreshList() {
    	// we do this because the # of loaded offers may have increased
    	loadMoreIndicator.update(OzApplication.OzState.GOLD_STORE);

    	SearchResultsPagedByOffer searchResults = app.getSearchResultsPagedByOffer(OzApplication.OzState.GOLD_STORE);
    	// results can still be missing after a timeout or a connection error
    	if ((timeOut || resultsReady(searchResults)) && searchResults != null) {
			offers = searchResults.getOffers();
			galleryAdapter = new OfferGalleryAdapter(this, offers, imgWidth);
			// A new adapter is set on every refresh, so offers added by a load-more search appear
			// in the rebuilt gallery.
			gallery.setEmptyView(findViewById(R.id.empty_list));
			gallery.setAdapter(galleryAdapter);
    	}
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.reload:

            progressDialog.show();
      		new GoldSearchTask(this, context).execute();
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
	// GoldSearchTask calls this 
	@Override
	public void   goldSearchComplete(String errMsg) {
		if (errMsg != null && errMsg.length() > 3) {
			// On error both waiting indicators are cleared here; on success the load-more
			// indicator is left for refreshList() to update.
			progressDialog.dismiss();
			loadMoreIndicator.setWaiting(false);
			if (isFinishing() == false) {
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		} else {
			refreshList();
			progressDialog.dismiss();
		}
	}
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	// currently used to DISABLE fling gesture
    	@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Returns false for every fling, so the detector reports none of them as handled.
	        return(false);
	    }
    }
}
