/*
 * Runs a two-tab screen that shows search results as stores and offers, either as lists or on a
 * map, and drives the item and place search boxes above them. Finishing a search goes through
 * searchDoneActions: a typed place is geocoded first and geocodeNameComplete then calls the
 * subclass reload, while a query alone reloads around the current location. Results arrive in
 * offerStoreSearchTaskComplete, which calls refreshList to fill the visible list, its footer and
 * the map pins from the application's cached results for the current ozState. ozState,
 * loadingMore, tabChanged, showingMap and the two search-box flags are shared by the listeners and
 * decide which branch each callback takes. Subclasses supply setUp, reload, loadMoreAsync,
 * setupTabView and handleResultsNotReady.
 */
package com.eldalia.android.ozshop.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.AddressAdapter;
import com.eldalia.android.ozshop.adapters.OfferListAdapter;
import com.eldalia.android.ozshop.adapters.StoresWMileageAdapter;
import com.eldalia.android.ozshop.animation.TransitionGrow;
import com.eldalia.android.ozshop.other.HeaderFooter;
import com.eldalia.android.ozshop.other.LocationUpdates;
import com.eldalia.android.ozshop.other.Map;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OfferSearchResults;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.other.TokensEtcResult;
import com.eldalia.android.ozshop.tasks.CheckinAsyncTask;
import com.eldalia.android.ozshop.tasks.GeocodeTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.RecordSocialSharingResultsTask;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks below are built with context cast to their callback types, so this activity itself
 * receives geocode, search and check-in results through these interfaces.
 */
public abstract class OfferStoreTabsActivity extends FragmentActivity implements
		OfferStoreSearchTask.OfferStoreSearcher, CheckinAsyncTask.CheckInTask,
		GeocodeTask.GeocoderTask,
		 RecordSocialSharingResultsTask.RecordSocialSharingResultsDoer {
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Tab indices follow the order the tabs are added in setUpViews: stores first at 0, offers
	 * second at 1. Tab-dependent code compares getCurrentTab against them.
	 */
	public static final int TAB1_STORES_INDEX = 0;
	protected static final String TAB1_STORES_TAG = "tag1";
	public static final int TAB2_OFFERS_INDEX = 1;
	protected static final String TAB2_OFFERS_TAG = "tag2";
	/**
	 * Static, so it is shared by every instance, and getCurrentTabSelected can read it without
	 * one. The most recent setUpViews call decides which TabHost it holds.
	 */
	protected static TabHost tabs;

	public static final int STORES_OVERLAY_INDEX = 1;
	private static final String MAP_FRAGMENT_TAG = "map";

	/**
	 * At most one of the two flags is true. setSearchClick sets both together and resetSearch
	 * clears both. While either is true, onKeyDown handles back and letter keys itself.
	 */
	private boolean inSearchItemBox = false;
	private boolean inSearchPlaceBox = false;
	protected Context context;
	protected OzApplication app;
	protected OzApplication.OzState ozState;
	protected TextView searchResultsButton;

	protected View searchItemView;
	protected View searchPlaceView;
	protected EditText searchItemBox;
	protected EditText searchPlaceBox;
	/**
	 * Last list of geocoded addresses. A row position in the suggestion list indexes straight into
	 * it in addrItemClickLstnr.
	 */
	private ArrayList<Address> geocodedAddrList;
	private ListView geocodedAddrView;
	private TransitionGrow growSearchItem;
	private TransitionGrow growSearchPlace;
	private Button doneButton;
	protected InputMethodManager imm;
	private Button locNearbyButton;
	private RelativeLayout findOffersMapButtonLayout;
	private Button findOffersMapButton;
	private LinearLayout mapAndButtons;
	private Button mapLocNearbyButton;
	private Button mapDoneButton;
	private ImageButton mapButton;
	private ImageButton listButton;
	private View listAndButtons;
	/**
	 * Created during field initialization, so it already exists when onCreate runs. The lifecycle
	 * methods below forward start, resume, pause and stop to it.
	 */
	public LocationUpdates locUpdates = new LocationUpdates(this, this);
	private Map	mapNearby;	// manages map stuff for NearBy fragment

	GestureDetector.OnGestureListener myOnGestureListener;
	
	List<Integer> storePinIds          = new ArrayList<Integer>();       // database store_ids assc with each map pin
	/**
	 * Marker ids are kept in the same order as the store list given to addStorePins. An id's index
	 * here is therefore also that store's index, which onMarkerClickAction relies on.
	 */
	List<String>  storeMarkerIds       = new ArrayList<String>();        // unique ids for map pins
	/**
	 * Reference point for locChangeAction. It is only assigned while null, so later fixes are all
	 * measured against the first one captured.
	 */
	LatLng previousLoc = null;

	SupportMapFragment mapFrag;
	private View mapView;

	protected Address address;
	private String place;
	protected String query;
	protected TextView topOfListTxt;

	/**
	 * Offer and store counts from the previous offers-tab refresh. refreshList compares them after
	 * a load-more to notice when more stores arrived but no more offers.
	 */
	private int prevOfferCount;
	private int prevStoreCount;

	// Class for showing loading dialogs and errors respectively
	protected ProgressDialog progressDialog;
	protected AlertDialog loadingErrDialog;
	private String addressStr;

	private boolean showingMap;	// true if map is currently being shown - false otherwise
	/**
	 * Touch-down point and tap flag shared between touch events in dispatchTouchEvent.
	 */
	private float mDownX;
	private float mDownY;
	/**
	 * A drag of more than this many pixels along either axis counts as moving the map rather than
	 * tapping it.
	 */
	private final float SCROLL_THRESHOLD = 10;
	/**
	 * Compared with locUpdates.getDistance in locChangeAction. Movement beyond it triggers a
	 * reload.
	 */
	private final float UPDATE_DISTANCE_THRESHHOLD = 50;
	private boolean isOnClick;

	private ListView offersListView;
	private ListView storesListView;
	private TextView emptyListView;
	private HeaderFooter storesHeaderFooter;
	private HeaderFooter offersHeaderFooter;

	/**
	 * Created lazily in refreshList and then reused. Setting reloadStoreList drops both adapters,
	 * so the next refresh builds new ones over the new result lists.
	 */
	StoresWMileageAdapter StoresAdapter = null;
	OfferListAdapter OffersAdapter = null;	
	protected boolean tabChanged = false;		// Set to true when tab onclick and set to false when tab contents have been made visible
	// positions of last viewed item for offers & stores lists
	private int listStoresPos = 0;
	private int listOffersPos = 0;
	protected boolean reloadStoreList = false;

	/**
	 * True from a footer tap until refreshList repositions the list, or until the search reports
	 * an error. While it is true, further footer taps are ignored, so only one load-more runs at a
	 * time.
	 */
	private boolean loadingMore;
	
	private TextWatcher searchPlaceTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
			// Typing one character gives before=0 and count=1, which starts a lookup. Clearing the
			// box gives empty text, which does not. Each lookup runs with displaySuggestions true,
			// so its results fill the suggestion list instead of starting a search.
			if (text != null && text.length() > 0 && searchPlaceBox.isFocused() && (count != before)) {
				// Note that activity implements geocode task
				GeocodeTask geocodeTask = new GeocodeTask((GeocodeTask.GeocoderTask) context, context,
						text.toString(), null, true);
				geocodeTask.execute();
			}
	}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before setUp, because the listeners and tasks cast context to the
		// callback interfaces.
		context = this;
		app = (OzApplication) getApplication();
		// Starts as NEARBY, so refreshList reads the nearby results until a search switches the
		// state to SEARCH.
		ozState = OzApplication.OzState.NEARBY;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setUp();
	}



	protected abstract void setUp();
	
	/**
	 * Assigns every view field that the listeners and refreshList use, so it has to run before any
	 * of them fire.
	 */
	protected void setUpViews() {
		searchItemView = findViewById(R.id.search_item_view);
		searchItemBox = (EditText) findViewById(R.id.search_edit_txt);
		searchPlaceView = findViewById(R.id.search_place_view);
		searchPlaceBox = (EditText) findViewById(R.id.location_edit_txt);

		// The shared focus handler only requests focus and returns false, so the click listeners
		// below still receive the tap.
		searchItemView.setOnTouchListener(focusHandler);
		searchPlaceView.setOnTouchListener(focusHandler);
		searchItemBox.setOnTouchListener(focusHandler);
		searchPlaceBox.setOnTouchListener(focusHandler);

		// Each box has its own TransitionGrow, built with the other box's view as the second view.
		// setSearchClick calls animateGrow and resetSearch calls animateRestore.
		growSearchItem = new TransitionGrow(this, searchItemView,
				searchPlaceView);
		growSearchPlace = new TransitionGrow(this, searchPlaceView,
				searchItemView);
		doneButton = (Button) findViewById(R.id.done_button);
		doneButton.setVisibility(View.GONE);

		searchItemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on a box that is already open are ignored, so the grow animation does not
				// replay.
				if (!inSearchItemBox) {
					setSearchClick(growSearchItem, true, false);
				}
			}
		});

		searchItemBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!inSearchItemBox) {
					setSearchClick(growSearchItem, true, false);
				}
			}
		});

		searchItemBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				// The keyboard's search action behaves like tapping Done. Returning true consumes
				// it, and any other action falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doneButton.performClick();
					ret = true;
				}
				return ret;
			}
		});

		searchPlaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!inSearchPlaceBox) {
					setSearchClick(growSearchPlace, false, true);
				}
			}
		});

		searchPlaceBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!inSearchPlaceBox) {
					setSearchClick(growSearchPlace, false, true);
				}
			}
		});

		searchPlaceBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doneButton.performClick();
					ret = true;
				}
				return ret;
			}
		});

		searchPlaceBox.addTextChangedListener(searchPlaceTextWatcher);

		geocodedAddrView = (ListView) findViewById(R.id.geocoded_addrs);
		geocodedAddrView.setOnItemClickListener(addrItemClickLstnr);

		locNearbyButton = (Button) findViewById(R.id.loc_to_nearby_button);
		// Both start-over buttons stay disabled in NEARBY. A search enables them with start-over
		// text, and searchGoToNearbyActions restores them.
		locNearbyButton.setEnabled(false);
		locNearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchGoToNearbyActions();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDoneActions();
			}
		});

		mapAndButtons = (LinearLayout) findViewById(R.id.map_and_buttons);
		mapLocNearbyButton = (Button) findViewById(R.id.map_loc_to_nearby_button);
		mapLocNearbyButton.setEnabled(false);
		mapLocNearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchGoToNearbyActions();
			}
		});

		mapDoneButton = (Button) findViewById(R.id.map_done_button);
		mapDoneButton.setVisibility(View.GONE);
		mapDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDoneActions();
			}
		});

		findOffersMapButtonLayout = (RelativeLayout) findViewById(R.id.find_offers_map_button);
		findOffersMapButton = (Button) findViewById(R.id.find_offers_button);
		findOffersMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searches around the current map center: the button hides itself, closes any open
				// search box, and geocodes the center point with no place name. The answer arrives
				// in geocodePointComplete.
				findOffersMapButtonLayout.setVisibility(View.GONE);
				if (inSearchItemBox || inSearchPlaceBox) {
					resetSearch();
				}
				query = searchItemBox.getText().toString();
				app.setQuery(query);
				LatLng geoPt = mapNearby.getMapCenter();
				ozState = OzApplication.OzState.SEARCH;
				progressDialog = ProgressDialog.show(context, "",
						getString(R.string.searching));
				GeocodeTask geocodeTask = new GeocodeTask(
						(GeocodeTask.GeocoderTask) context, context, null,
						geoPt, false);
				geocodeTask.execute();
				mapLocNearbyButton.setEnabled(true);
				mapLocNearbyButton.setText(R.string.start_over);
				locNearbyButton.setEnabled(true);
				locNearbyButton.setText(R.string.start_over);
			}
		});

		locUpdates.init();
		// The map helper is created before initMap, because initMap calls
		// mapNearby.setUpMapIfNeeded.
		mapNearby = new Map(this);
		
		mapFrag = initMap();
		
		listAndButtons = findViewById(R.id.list_and_buttons);
		mapButton = (ImageButton) findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map and list buttons swap which container is visible and record the choice
				// in showingMap, which hideAddrSuggestions and dispatchTouchEvent read.
				listAndButtons.setVisibility(View.GONE);
				mapAndButtons.setVisibility(View.VISIBLE);
				mapNearby.showMap();
				showingMap = true;
			}
		});
		listButton = (ImageButton) findViewById(R.id.list_button);
		listButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The find-offers control only applies to the map, so returning to the list hides
				// it.
				findOffersMapButtonLayout.setVisibility(View.GONE);
				mapAndButtons.setVisibility(View.GONE);
				listAndButtons.setVisibility(View.VISIBLE);
				mapNearby.hideMap();
				showingMap = false;
			}
		});
		
		// finish setting up other views
		progressDialog = new ProgressDialog(this);
		// A single reusable error dialog; callers replace its message before each show.
		loadingErrDialog = new AlertDialog.Builder(context)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int num) {
								dlg.dismiss();
							}
						}).create();
		
		topOfListTxt = (TextView) findViewById(R.id.offers_stores_near_where);
		emptyListView = (TextView) findViewById(android.R.id.empty);
		storesListView = (ListView) findViewById(android.R.id.list);
		storesListView.setOnItemClickListener(offerStoreListItemClickLstnr);
		offersListView = (ListView) findViewById(R.id.offers_list);
		offersListView.setOnItemClickListener(offerStoreListItemClickLstnr);

		storesHeaderFooter = new HeaderFooter(this, storesListView);
		storesHeaderFooter.init();
		offersHeaderFooter = new HeaderFooter(this, offersListView);
		offersHeaderFooter.init();
		
		tabs = (TabHost) findViewById(R.id.tabhost);
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec(TAB1_STORES_TAG);
		spec.setIndicator(app.createTabView(context, ozState, R.string.stores));
		// Both tabs name the same content id, so the TabHost does not swap content. refreshList
		// toggles the stores and offers lists itself when tabChanged is set.
		spec.setContent(android.R.id.list);
		tabs.addTab(spec);

		spec = tabs.newTabSpec(TAB2_OFFERS_TAG);
		spec.setIndicator(app.createTabView(context, ozState, R.string.offers));
		spec.setContent(android.R.id.list);
		tabs.addTab(spec);
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Set before setupTabView, so the refresh that follows saves the old list's scroll
				// position and restores the new one's.
				tabChanged = true;
				setupTabView(tabId);
			}
		});
		
	}
	
	private AdapterView.OnItemClickListener offerStoreListItemClickLstnr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
			// Both lists share this listener. A footer tap pages in more results; any other row
			// opens details for the item type of the current tab.
			if (storesHeaderFooter.isFooter(v)
					|| offersHeaderFooter.isFooter(v)) {	// if footer got clicked (position == last item in list)
				if (!loadingMore) {
					loadingMore = true;
					if (storesHeaderFooter.isFooter(v)) {
						storesHeaderFooter.showFooterWaiting(true);
					} else {
						offersHeaderFooter.showFooterWaiting(true);
					}
					loadMoreAsync();
				}
			} else {
				switch (tabs.getCurrentTab()) {

				case TAB1_STORES_INDEX:
					Store store = (Store) lv.getItemAtPosition(position);
					// Stores with no offers do not open a detail screen.
					if (store.numOffers > 0) {
						app.setCurrentStore(store);
						Intent storesDetailActivity = new Intent(context,
								StoresDetail.class);
						storesDetailActivity.putExtra(
								"com.eldalia.android.ozshop.OzState", ozState);
						startActivity(storesDetailActivity);
					}
					break;

				case TAB2_OFFERS_INDEX:
					Offer offer = (Offer) lv.getItemAtPosition(position);
					app.setCurrentOffer(offer);
					Intent newIntent = new Intent(context,
							DetailStoreRedeemTabs.class);
					newIntent.putExtra("com.eldalia.android.ozshop.OzState", ozState);
					startActivity(newIntent);
					break;
				}
			}
		}
	};

	View.OnTouchListener focusHandler = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the click listeners on the same view still fire after focus is
			// requested.
			v.requestFocusFromTouch();
			return false;
		}
	};

	// Shows the find offers control once the map has been dragged past the threshold
	View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				isOnClick = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (isOnClick
						&& (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD
						|| Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD)) {
					findOffersMapButtonLayout.setVisibility(View.VISIBLE);
					isOnClick = false;
				}
				break;
			}
			return false;
		}
	};
	
	private void searchDoneActions() {
		hideAddrSuggestions();
		resetSearch();
		query = searchItemBox.getText().toString();
		app.setQuery(query);
		place = searchPlaceBox.getText().toString();
		app.setPlace(place);

		// With both boxes empty, no search runs: searchResultToNearby switches back to NEARBY and
		// shows the cached nearby results.
		if ((query != null && query.length() > 0)
				|| (place != null && place.length() > 0)) {
			ozState = OzApplication.OzState.SEARCH;
			progressDialog = ProgressDialog.show(context, "",
					getString(R.string.searching));
			// A place must be geocoded first; geocodeNameComplete calls reload once an address is
			// found. With only a query, address is cleared and the search runs around the current
			// location.
			if (place != null && place.length() > 0) {
				// Note that activity implements geocode task
				GeocodeTask geocodeTask = new GeocodeTask((GeocodeTask.GeocoderTask) context, context, place, null, false);
				geocodeTask.execute();
			} else {
				address = null;
				setNearTxtToCurrentLoc();
				reload();
			}
			locNearbyButton.setEnabled(true);
			locNearbyButton.setText(R.string.start_over);
			mapLocNearbyButton.setEnabled(true);
			mapLocNearbyButton.setText(R.string.start_over);
		} else {
			searchResultToNearby();
		}
	}

	private void searchGoToNearbyActions() {
		// Setting the boxes to empty text does not start a geocode, because the watcher needs
		// non-empty text.
		searchItemBox.setText("");
		searchPlaceBox.setText("");
		mapLocNearbyButton.setEnabled(false);
		mapLocNearbyButton.setText(R.string.nearby);
		locNearbyButton.setEnabled(false);
		locNearbyButton.setText(R.string.nearby);
		ozState = OzApplication.OzState.NEARBY;
		setNearTxtToCurrentLoc();
		reload(); 
		mapNearby.moveToCurrentLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		locUpdates.onActivityResume();
	}

	public static int getCurrentTabSelected() {
		return tabs.getCurrentTab();
	}
	
	// Display empty list - this needs to clear out the list view otherwise first
	// item of list view from last time will appear as new empty list item
	protected void showEmptyList() {
		// Footers are removed before the adapters are cleared, so neither list keeps a stale
		// footer row.
		storesHeaderFooter.removeFooter();
		offersHeaderFooter.removeFooter();
		storesListView.setAdapter(null);
		offersListView.setAdapter(null);
		emptyListView.setVisibility(View.VISIBLE);
	}
	
	// Refresh store list based on the currently set Eldalia Query (which should be same as user typed into dialog)
	protected void refreshList() {
		int currentPosition = 0;
		OfferSearchResults searchResults = app.getSearchResults(ozState);
		// Null means results for this state are not ready yet, and the subclass decides what to
		// show meanwhile.
		if (searchResults == null) {
			handleResultsNotReady();
		} else {
			ArrayList<Store> stores = searchResults.getStores();
			if (stores.isEmpty()) {
				emptyListView.setVisibility(View.VISIBLE);
			} else {
				emptyListView.setVisibility(View.GONE);
				if (stores != null && stores.size() > 0) {
					addStorePins(stores);	
					mapNearby.calcMapBounds();
				}
				// reloadStoreList is consumed once: both adapters are dropped and recreated below
				// only for the current tab's list.
				if (reloadStoreList) {
					StoresAdapter = null;
					OffersAdapter = null;
					reloadStoreList = false;
				}
				switch (tabs.getCurrentTab()) {

				case TAB1_STORES_INDEX:
					if (StoresAdapter == null) {		// null on first pass or after a list reload
						StoresAdapter = new StoresWMileageAdapter (context, stores, true);
						storesListView.setAdapter(StoresAdapter);
						storesListView.setVisibility(View.VISIBLE);
					}
					// The first visible row is read before notifyDataSetChanged. For example, if
					// row 7 is first, setSelectionFromTop(8, 0) below puts row 8 at the top, so
					// the view moves one row down into the new items.
					if (loadingMore) {
						currentPosition = storesListView.getFirstVisiblePosition();
						StoresAdapter.notifyDataSetChanged();
					}
					// On a tab switch, the other list's position is saved and this list's saved
					// position becomes the target, so each tab returns to where it was left.
					if (tabChanged) {
						// save the last known offer position
						listOffersPos = offersListView.getFirstVisiblePosition();
						currentPosition = listStoresPos;
						//hide offers and show store listview
						offersListView.setVisibility(View.INVISIBLE);
						storesListView.setVisibility(View.VISIBLE);
						tabChanged = false;
					}
					if (loadingMore) {
						storesListView.setSelectionFromTop(currentPosition + 1, 0);
						loadingMore = false;
					} else {
						storesListView.setSelection(currentPosition);
					}
					storesHeaderFooter.updateFooter(StoresAdapter, ozState);
					break;

				case TAB2_OFFERS_INDEX:
				    ArrayList<Offer> offers = searchResults.getOffers();
				    int currentOfferCount = offers.size();
				    int currentStoreCount = stores.size();
					// Example: before the load there were 20 offers and 10 stores, after it 20
					// offers and 15 stores. The offer count did not change but stores grew, so the
					// toast reports that only stores were added.
					if (loadingMore && (currentOfferCount == prevOfferCount) 
							&& (currentStoreCount > prevStoreCount)) {
						// If more stores loaded but offer count same then no more offers but stores exist
						// (still need to check store load to make sure search results has at least some stores/offers
						Toast.makeText(this, R.string.more_stores_loaded, Toast.LENGTH_LONG).show();
					}
					prevOfferCount = currentOfferCount;
					prevStoreCount = currentStoreCount;
					 
					if (OffersAdapter == null) {
						OffersAdapter = new OfferListAdapter(context, offers);
						offersListView.setAdapter(OffersAdapter);
						offersListView.setVisibility(View.VISIBLE);
					}
					if (loadingMore) {
						currentPosition = offersListView.getFirstVisiblePosition();
						OffersAdapter.notifyDataSetChanged();
					}
					if (tabChanged) {
						// save the last known store position
						listStoresPos = storesListView.getFirstVisiblePosition();
						currentPosition = listOffersPos;
						//hide stores and show offer listview
						storesListView.setVisibility(View.INVISIBLE);
						offersListView.setVisibility(View.VISIBLE);
						tabChanged = false;
					}
					if (loadingMore) {
						currentPosition = offersListView.getFirstVisiblePosition();
						offersListView.setSelectionFromTop(currentPosition + 1, 0);
						loadingMore = false;
					} else {
						offersListView.setSelection(currentPosition);
					}
					offersHeaderFooter.updateFooter(OffersAdapter, ozState);
				}
			}	
		}		
	}

	@Override
	public void offerStoreSearchTaskComplete(String errMsg) {
		progressDialog.dismiss();
		// A message of three characters or fewer counts as success. On error, loadingMore is reset
		// so the footer can be tapped again, and both lists are emptied.
		if (errMsg != null && errMsg.length() > 3) {	// There was an error
			loadingErrDialog.setMessage(errMsg);
			loadingErrDialog.show();
			loadingMore = false;
			showEmptyList();
		} else {	// No error - display found offers 
			refreshList();
		}
	}

	@Override
	public void checkinComplete(String errMsg, 	TokensEtcResult tokensEtcResult) {
	}

	/**
	 * Opens one box for editing: grows it, shows both Done buttons, focuses it, and records which
	 * box is active.
	 */
	private void setSearchClick(TransitionGrow searchBoxView, boolean inSearchItem, boolean inSearchPlace) {
		EditText searchBox;
		if (inSearchItem) {
			searchBox = searchItemBox;
		} else {
			searchBox = searchPlaceBox;
		}
		searchBoxView.animateGrow();
		doneButton.setVisibility(View.VISIBLE);
		mapDoneButton.setVisibility(View.VISIBLE);
		searchBox.setFocusableInTouchMode(true);
		searchBox.requestFocus();
		inSearchItemBox = inSearchItem;
		inSearchPlaceBox = inSearchPlace;
		// The soft keyboard is requested only when no hardware keyboard is exposed.
		if (getResources().getConfiguration().hardKeyboardHidden 
				== Configuration.HARDKEYBOARDHIDDEN_YES) {
			imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Reverses setSearchClick. It hides the keyboard and Done buttons, shrinks the box back, and
	 * clears both flags.
	 */
	private void resetSearch() {
		if (getResources().getConfiguration().hardKeyboardHidden 
				== Configuration.HARDKEYBOARDHIDDEN_YES) {
			imm.hideSoftInputFromWindow(searchItemBox.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(searchPlaceBox.getWindowToken(), 0);
		}
		doneButton.setVisibility(View.GONE);
		mapDoneButton.setVisibility(View.GONE);
		if (inSearchItemBox) {
			growSearchItem.animateRestore();
		} else {
			growSearchPlace.animateRestore();
		}
		inSearchItemBox = false;
		inSearchPlaceBox = false;
		// Turning off focusable-in-touch-mode means the next tap on a box fires its click listener
		// instead of just taking focus, which reopens search through setSearchClick.
		searchItemBox.setFocusableInTouchMode(false);
		searchPlaceBox.setFocusableInTouchMode(false);
	}
	
	private void searchResultToNearby() {
		ozState = OzApplication.OzState.NEARBY;
		setNearTxtToCurrentLoc();
		refreshList();	
	}

	protected abstract void reload();
	
	protected abstract void loadMoreAsync();

	protected abstract void setupTabView(String tag);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// While a search box is open, back closes it instead of leaving the screen. A repeat count
		// of 0 ignores auto-repeated presses.
		if (inSearchItemBox || inSearchPlaceBox) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				hideAddrSuggestions();
				resetSearch();
			} else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z
					&& event.getRepeatCount() == 0) {
				// For hard keys that would have put a character in the search
				// box
				// this catches the 1st press before the soft keyboard comes up
				// and then passes it into the normal search routine.
				// 29-54 is the contiguous range of lowercase key values
				int character = keyCode + 97 - KeyEvent.KEYCODE_A;
				// KEYCODE_A is shifted onto the letter a; for example, KEYCODE_C gives 31 + 97 -
				// 29 = 99, the letter c. The letter becomes the box text and the matching app
				// value.
				String key = Character.toString((char) character);
				if (inSearchItemBox) {
					app.setQuery(key);
					searchItemBox.setText(key);
				} else {
					app.setPlace(key);
					searchPlaceBox.setText(key);
				}
			} else {
				EditText searchBox;
				if (inSearchItemBox) {
					searchBox = searchItemBox;
				} else {
					searchBox = searchPlaceBox;
				}
				// If the open box lost focus, it is refocused and the key is replayed into it.
				// Otherwise normal activity handling applies.
				if (!searchBox.hasFocus()) {
					searchBox.requestFocus();
					// Resend key event to newly focused view
					searchBox.onKeyDown(keyCode, event);
				} else {
					ret = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private void setNearTxt (String txt)  {
		// The header wording follows the current tab; any other tab index leaves the text
		// unchanged.
		switch (tabs.getCurrentTab ()) {
		case TAB1_STORES_INDEX:
			topOfListTxt.setText(getString(R.string.stores) + " "+ getString(R.string.near) + " "+ txt);
			break;
		case TAB2_OFFERS_INDEX:
			topOfListTxt.setText(getString(R.string.offers) + " "+ getString(R.string.near) + " "+ txt);
			break;
		}
	}

	protected void setNearTxtToCurrentLoc () {
		setNearTxt (getString(R.string.near_current));
	}

	protected void setNearTxtToAddress () {
		setNearTxt (app.getAddressStr(address));
	}

	// Handles a Geocoding error
	private void handleGeocodeError(String errMsg, String logInfo, boolean displaySuggestions) {

		// Clearing place and address means the next search has no resolved location. In suggestion
		// mode the failure stays silent; otherwise the error is shown and the screen resets to
		// nearby.
		app.setPlace(null);
		address = null;
		if (!displaySuggestions && !isFinishing ()) {
			loadingErrDialog.setMessage(errMsg);
			loadingErrDialog.show();
			searchGoToNearbyActions();
		}
	}

	private AdapterView.OnItemClickListener addrItemClickLstnr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
			// The tapped row's address is saved, and its first two lines become the address string
			// shown in the box.
			address = geocodedAddrList.get(position);
			setAddressStr(address.getAddressLine(0) + "  "
					+ address.getAddressLine(1));
			// The watcher is detached while the box text is set in code, so that text does not
			// start another suggestion lookup.
			searchPlaceBox.removeTextChangedListener(searchPlaceTextWatcher);
			app.setPlace(getAddressStr());
			searchPlaceBox.setText(app.getPlace());
			searchPlaceBox.setSelection(searchPlaceBox.getText().length());
			hideAddrSuggestions();
			searchPlaceBox.addTextChangedListener(searchPlaceTextWatcher);
		}
	};

	@Override
	public void geocodeNameComplete(String errMsg, List<Address> addresses, boolean displaySuggestions) {
		final String queryPlace = ". Query=" + query + ".Place=" + place;
		if (errMsg != null && errMsg.length() > 3) {	// There was an error
			progressDialog.dismiss();
			// The platform's service-unavailable message is replaced with the app's own advice;
			// any other message is shown as is.
			String s = errMsg.contains("Service not Available")? getString(R.string.loc_error_no_service_reset_phone) : errMsg;
			String expl = getString(R.string.loc_error) + s + getString(R.string.try_search_again);
			handleGeocodeError(expl, queryPlace, displaySuggestions);
		} else {	// No error - display found addresses 
			geocodedAddrList = new ArrayList<Address>(addresses);
			if (addresses != null && addresses.size() > 0) {
				// Suggestion mode hides both result containers and shows the address list in their
				// place.
				if (displaySuggestions) {
					mapAndButtons.setVisibility(View.GONE);
					listAndButtons.setVisibility(View.GONE);
					geocodedAddrView.setAdapter(new AddressAdapter(context,
							geocodedAddrList));
					geocodedAddrView.setVisibility(View.VISIBLE);
				} else {
					// In search mode the first match is taken as the location. The box shows its
					// address, the header names it, and reload runs the search there.
					address = addresses.get(0);
					setAddressStr(address.getAddressLine(0) + "  "
							+ address.getAddressLine(1));
					searchPlaceBox.removeTextChangedListener(searchPlaceTextWatcher);
					searchPlaceBox.setText(getAddressStr());
					searchPlaceBox.addTextChangedListener(searchPlaceTextWatcher);
					setNearTxtToAddress();
					reload();
				}
			} else {
				// No matches while suggesting just closes the list. No matches during a search
				// ends in handleGeocodeError with the typed place in the message.
				if (displaySuggestions) {
					hideAddrSuggestions();
				} else {
					progressDialog.dismiss();
					handleGeocodeError(
							getString(R.string.no_addresses_found) + place,
							queryPlace, displaySuggestions);
				}
			}
		}
	}

	@Override
	public void geocodePointComplete(String errMsg,List<Address> addresses) {
		// Stores the first result's first two address lines, or an empty string when the point
		// lookup failed.
		if (errMsg != null && errMsg.length() > 3) {
			setAddressStr("");
		} else {
			setAddressStr(addresses.get(0).getAddressLine(0) + "  "
					+ addresses.get(0).getAddressLine(1));
		}
	}

	protected abstract void handleResultsNotReady();

	public void setAddressStr(String addressStr) {
		this.addressStr = addressStr;
	}

	public String getAddressStr() {
		return addressStr;
	}
	
	private void hideAddrSuggestions() {
		// The suggestion list closes and whichever of the map or list was showing before comes
		// back, based on showingMap.
		geocodedAddrView.setVisibility(View.GONE);
		if (showingMap) {
			mapAndButtons.setVisibility(View.VISIBLE);
		} else {
			listAndButtons.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		locUpdates.onActivityStart();
	}

	@Override
	public void onPause() {
		super.onPause();		
		locUpdates.onActivityPause();
	}

	@Override
	public void onStop() {		  
		locUpdates.onActivityStop();
		super.onStop();
	}
	
	public SupportMapFragment initMap() {
		SupportMapFragment mMapFragment = null;
		// An existing fragment found by tag is reused, so a recreated activity does not add a
		// second map on top of the restored one.
		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(
				MAP_FRAGMENT_TAG);
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(android.R.id.content, mMapFragment, MAP_FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
		// Keeps whatever view the map helper returns; connectedAction later moves that view into
		// the map container.
		mapView = mapNearby.setUpMapIfNeeded(mMapFragment);
		return mMapFragment;
	}

	public void locChangeAction() {
		// Only the first location is captured, so reload fires whenever the device is more than
		// the threshold away from that first point.
		if (previousLoc == null) {
			previousLoc = locUpdates.getLocation();
		}
		if (locUpdates.getDistance(previousLoc) > UPDATE_DISTANCE_THRESHHOLD) {
			reload();
		}	
	}
	
	/**
	 * Runs once location services connect: updates start, the map is set up, and its view is moved
	 * into the map container before the list refreshes.
	 */
	public void connectedAction() {
		startUpdates();
		// Set up map for current location
		mapView = mapNearby.setUpMapIfNeeded(mapFrag);

		if (mapView != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 10;
			// A view can have only one parent, so the map view is detached from wherever it
			// currently sits before being added below the buttons with a 10-pixel top margin.
			ViewGroup parent = (ViewGroup) mapView.getParent();
			if (parent != null) {
				parent.removeView(mapView);
			} else {
				AlertDialog errorDialog = new AlertDialog.Builder(context)
				.setMessage(R.string.map_remove_parent_error)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int num) {
								dlg.dismiss();
							}
						}).create();
				errorDialog.show();
				finish();
			}
			mapAndButtons.addView(mapView, params);
		}
		refreshList();

	}
	
	public void disconnectedAction() {
	}
	
	public void getAddressAction(String address) {
	}

	   public void onMarkerClickAction(String id) {
	    	// The marker's index in storeMarkerIds picks the store at the same index in the
	    	// current state's results. This matches only while those results are the list the pins
	    	// were drawn from.
	    	int i = storeMarkerIds.indexOf(id);
	    	ArrayList<Store> stores = app.getSearchResults(ozState).getStores();
	    	final Store store = stores.get(i);
	    	
			View layoutView = getLayoutInflater().inflate(R.layout.simple_dialog, null);
			
			NetworkImageView imageView = (NetworkImageView) layoutView.findViewById(R.id.map_dialog_store_icon);
			imageView.setImageUrl(store.url, ImageCacheManager.getInstance().getImageLoader());
			
			TextView titleTextView = (TextView)layoutView.findViewById(R.id.title_text);
			titleTextView.setText(store.name);
			
			final Button storeDetailsButton = (Button)layoutView.findViewById(R.id.store_details_button);

			TextView msgOfferTextView = (TextView)layoutView.findViewById(R.id.offer_message_text);
			msgOfferTextView.setText(String.format(context.getString(R.string.store_offers), store.numOffers));
			
			TextView msgDistTextView = (TextView)layoutView.findViewById(R.id.distance_message_text);
			msgDistTextView.setText(String.format(context.getString(R.string.store_distance), store.getDistance()));

			// The dialog uses the inflated layout with zero padding. Its details button opens the
			// store screen in the current state, and a tap outside closes it.
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setView(layoutView, 0, 0, 0, 0);
			
			storeDetailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((OzApplication) getApplication()).setCurrentStore(store);
					Intent storesDetailActivity = new Intent(context, StoresDetail.class);
					storesDetailActivity.putExtra("com.eldalia.android.ozshop.OzState", ozState);
					context.startActivity(storesDetailActivity);
				}
			});
			
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
  
	    }

	    // Interface for LocationUpdates class to start/stop location updates
	    public void startUpdates() {
	    	locUpdates.startLocUpdates();
	    }

	    public void stopUpdates() {
	    	locUpdates.stopLocUpdates();
	    }
	    
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (showingMap) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// Check if user moved the map around. For small movements an
				// ACTION_UP is triggered but small movements may also be related
				// to touching the control to find an offer. Large movements will
				// be ACTION_MOVE - so here don't restore/hide this control while
				// down, then make it visible only if we get an ACTION_MOVE.
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getX();
					mDownY = event.getY();
					isOnClick = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (isOnClick) {
						// Example: a touch down at (100, 100) that moves to (105, 112) has a
						// vertical drift of 12, which is over 10, so the find-offers control
						// appears once and the flag is cleared.
						if (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD
								|| Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD) {
							findOffersMapButtonLayout.setVisibility(View.VISIBLE);
							isOnClick = false;
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					break;
				}
			}
			return super.dispatchTouchEvent(event);
		}
		
		private void addStorePins (ArrayList<Store> stores) {		
			// Existing markers and both id lists are cleared first, so each list index matches a
			// position in the stores list passed in.
			mapNearby.clearAllMarkers();
			storeMarkerIds.clear();
			storePinIds.clear ();
			
			// Add map pins for stores
			for (Store store: stores)  {		
				LatLng latLng = new LatLng( store.locLat, store.locLong);
				String title = store.name;
				// Distance and offer count are kept apart, so "1.2" and 3 become "1.2, 3 offers".
				String snippet = "Distance: " + store.distance + ", " + store.numOffers + " " + getString(R.string.offers);
				// addMapMarker returns marker id for store pins (Note - ids unique even if title / snippets identical)
				String id = mapNearby.addMapMarker(R.drawable.map_pin_red, latLng, title, snippet);
				storeMarkerIds.add(id);
				storePinIds.add(store.store_id);
			}
		}

}
