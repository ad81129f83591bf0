/*
 * Shows one offer, taken from the application's current offer, on a three-tab screen: details with
 * a scaled image, the stores that carry it, and a redeem or purchase tab. onCreate builds the
 * views for the OzState passed in the intent, then the redeem dialog and, for a gold offer not yet
 * bought, a purchased dialog; each switch of tab rebuilds that tab's views. Save and purchase run
 * as background tasks, and their results come back to this activity through the callback
 * interfaces it implements. A successful purchase starts gold, purchased and account refreshes,
 * and the gold refresh decides what the user sees next. topExplanation, bottomExplanation and
 * redeemButton are looked up only when the redeem tab is set up, so setUpRedeemView depends on
 * that tab having been shown first.
 */
package com.eldalia.android.ozshop.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.StoresWMileageAdapter;
import com.eldalia.android.ozshop.layout.ButtonBar;
import com.eldalia.android.ozshop.layout.ButtonBar.ButtonBarButton;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.other.TokensEtcResult;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.GoldSearchTask;
import com.eldalia.android.ozshop.tasks.PurchaseOfferTask;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.SaveOfferTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;
import com.eldalia.android.ozshop.volley.ImageCacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the callback target for every task it starts and as the TabHost content factory, so all
 * three tabs take their content from createTabContent.
 */
public class DetailStoreRedeemTabs extends ListActivity implements SaveOfferTask.SaveOfferDoer, SavedSearchTask.SavedSearcher, PurchaseOfferTask.PurchasingOffer, 
		PurchasedSearchTask.PurchasedSearcher, TabHost.TabContentFactory, GetAccountInfoTask.AcctInfoGetter, GoldSearchTask.GoldSearcher, TimerCheckReadyTask.TimerReadyChecker {
	/**
	 * Tags name the tabs, and the index constants must match the order in which setUpViews adds
	 * them: details first, stores second.
	 */
	private static final String TAB1_DETAILS_TAG = "tag1";
	private static final int TAB1_DETAILS_INDEX = 0;
	private static final String TAB2_STORES_TAG = "tag2";
	private static final int TAB2_STORES_INDEX = 1;
	private static final String TAB3_REDEEM_TAG = "tag3";
	/**
	 * Compared with OfferStoreTabsActivity.getCurrentTabSelected() to choose the back button's
	 * label.
	 */
	private static final int OFFERS_SELECTED = 1;
	
	/**
	 * Records which message the redeem tab shows; actionState keeps the last one so the redeem
	 * button can decide between opening the dialog and jumping to the stores tab.
	 */
	private static enum RedeemState { REDEEM_READY, NOT_ENOUGH, NO_STORE_NEARBY };

	private Context context;
	/**
	 * Same object as this, kept so anonymous listeners can pass the activity to tasks as their
	 * callback.
	 */
	private DetailStoreRedeemTabs doer;
	private Offer offer;
	private TextView offerDetailsView;
	private TextView offerDescrView;
	private TextView tokensTextView;
	private TextView offerExpirationView;
	private NetworkImageView offerImg;
	private Button backButton;
	private TextView topExplanation;
	private TextView bottomExplanation;
	private Button redeemButton;
	private Button cancelButton;
	private Button acceptButton;
	private Button buyAndRedeemButton;
	private ImageButton saveButton;
	private RedeemState actionState;
	private TabHost tabs;
	private AlertDialog redeemDialog;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private AlertDialog purchasedDialog;
	private OzApplication app;
	private String fromActivity;
	private OzState ozState;
	/**
	 * Visible window frame, measured in onCreate and used as the redeem dialog's minimum size.
	 */
	private Rect displayRectangle;
	/**
	 * Set only by the buy-and-redeem button and read in purchaseOfferComplete to go straight to
	 * the barcode after buying.
	 */
	private boolean redeemAfterPurchase;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  context = this;
	  doer = this;
	  app = (OzApplication) getApplication();

	  Intent intent = getIntent();
	  ozState = (OzState) intent.getSerializableExtra("com.eldalia.android.ozshop.OzState");
	  
	  displayRectangle = new Rect();
	  Window window = getWindow();
	  // Measured before setUpViews and setUpRedeemDialog, because the dialog view takes its
	  // minimum width and height from this rectangle.
	  window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	  
	  setUpViews();
	  // setUpViews finishes the activity when there is no current offer, and everything below
	  // reads the offer.
	  if (offer == null)
		  return;
	  setUpRedeemDialog();
	  // purchasedDialog is built only here, so it stays null for other offers, which onPause and
	  // the callbacks have to allow for.
	  if (isUnpurchasedGold())
		  setUpPurchasedGoldDialog();
	  
	  // The details tab is set up by a direct call as well, so its text and image load even though
	  // it is already the current tab after the tabs are added.
	  tabs.setCurrentTab(TAB1_DETAILS_INDEX);
	  setupViewsPerTab(tabs.getCurrentTabTag());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed when the activity leaves the foreground, so none stays attached to
		// a paused window.
		redeemDialog.dismiss();
		progressDialog.dismiss();
		if (purchasedDialog != null)
			purchasedDialog.dismiss();
	}
	
	// Whether this is a gold offer that has not been purchased yet.
	private boolean isUnpurchasedGold() {
		return (offer.golden_offer && offer.user_offer_id == 0);
	}
	
	private void setUpViews() {
		offer = app.getCurrentOffer();
		// finish() does not return, so with a null offer this returns at once, and onCreate too.
		if (offer == null) {
			finish();
			return;
		}
		// One progress dialog and one error dialog serve the save and purchase flows; the error
		// dialog's message is replaced before each show.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.purchasing_golden_offer));
		alertDialog = new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();

		// Each state chooses the layout, the back button's text and colour, whether save is shown,
		// and which button bar entry is highlighted.
		switch (ozState) {
		case HOME:
		  setContentView(R.layout.detail_tabs_w_buttonbar);
		  backButton = (Button) findViewById(R.id.back_btn);
		  backButton.setText(R.string.home);
		  saveButton = (ImageButton) findViewById(R.id.save_offer_btn);
		  break;
		case VALUE_CLOUD:
		  setContentView(R.layout.detail_tabs_value_cloud);
		  backButton = (Button) findViewById(R.id.back_btn);
		  backButton.setText(R.string.my_value_cloud);
		  backButton.setBackgroundResource(R.drawable.btn_blue_background);
		  saveButton = (ImageButton) findViewById(R.id.save_offer_btn);
		  saveButton.setVisibility(View.INVISIBLE);
		  
		  // Setup button bar.
		  ButtonBar.setupButtonBar(this, ButtonBarButton.MY_CLOUD_BUTTON);
		  break;
		case GOLD_STORE:
		  setContentView(R.layout.detail_tabs_gold_store);
		  backButton = (Button) findViewById(R.id.back_btn);
		  fromActivity = getIntent().getStringExtra("from");
		  if (fromActivity != null && fromActivity.matches("StoresDetail")) {
			  String storeName = app.getCurrentStore().name;
			  // Names longer than 16 characters are cut to 13 plus "...", so a 20-character name
			  // shows as 16 characters.
			  if (storeName.length() > 16)
				  storeName = storeName.substring(0, 13) + "...";
			  backButton.setText(storeName);
		  }
		  else 
			  backButton.setText(R.string.golden_offers_store);
		  backButton.setBackgroundResource(R.drawable.btn_gold_background);
		  saveButton = (ImageButton) findViewById(R.id.save_offer_btn);
		  saveButton.setVisibility(View.INVISIBLE);
		  
		  // Setup button bar.
		  ButtonBar.setupButtonBar(this, ButtonBarButton.GOLDEN_BUTTON);
		  break;
		case NEARBY:
      // Fall through since these cases use common styling.
		case SEARCH:
		  setContentView(R.layout.detail_tabs_w_buttonbar);
		  backButton = (Button) findViewById(R.id.back_btn);
		  // Coming from the offers tab, the back label reads nearby; otherwise it shows the
		  // current store's name, shortened the same way as above.
		  if (OfferStoreTabsActivity.getCurrentTabSelected() == OFFERS_SELECTED) {
			  backButton.setText(R.string.nearby);
		  }
		  else {
			  String storeName = app.getCurrentStore().name;
			  if (storeName.length() > 16)
				  storeName = storeName.substring(0, 13) + "...";
			  backButton.setText(storeName);
		  }
		  saveButton = (ImageButton) findViewById(R.id.save_offer_btn);

		  // Setup button bar.
		  ButtonBar.setupButtonBar(this, ButtonBarButton.CHECKIN_BUTTON);
		  break;
		}
		
		// Redeemed and gold offers cannot be saved, so save gets its listener only for the
		// remaining offers.
		if (offer.redeemed || offer.golden_offer)
			saveButton.setVisibility(View.GONE);
		else
			saveButton.setOnClickListener(saveBtnOnClickListener);
		if (OzState.VALUE_CLOUD == ozState) {
      saveButton.setBackgroundResource(R.drawable.btn_blue_background);
      saveButton.setPadding(6, 6, 6, 6);
  }
		// A nonzero user_offer_id means the offer is already saved; the save listener acts only
		// while the button is enabled.
		if (offer.user_offer_id > 0)
			saveButton.setEnabled(false);
		
		// Looked up again after the switch; every case above loads a layout with this id.
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
		  	// If state is home, restart the home activity with the state extra.
		  	if (ozState == OzState.HOME) {
    			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing HomeActivity by closing the
    			// activities above it instead of stacking a new one; in every state this screen
    			// then finishes.
    			Intent i = new Intent(context, HomeActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			i.putExtra("com.eldalia.android.ozshop.OzState", ozState);
    			startActivity(i);
    		}
    		finish();
		  }						
		});

		// Set up details and stores view objects that are on both tabs.
		offerDescrView = (TextView) findViewById(R.id.offer_descr);
		tokensTextView = (TextView) findViewById(R.id.tokens_text);
		// Gold offers show their price in tokens, and other offers show the trinkets they pay out.
		if (offer.golden_offer)
			tokensTextView.setText(Integer.toString(offer.price));
		else
			tokensTextView.setText(Integer.toString(offer.trinkets));
		offerExpirationView = (TextView) findViewById(R.id.offer_expiration);
		offerImg = (NetworkImageView) findViewById(R.id.offer_img);

		// ---------------------------------------------
		// Set up tabs.
		tabs = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found by id needs setup() before tabs can be added.
		tabs.setup();
		TabHost.TabSpec spec;

		// Add Details tab view.
		spec = tabs.newTabSpec(TAB1_DETAILS_TAG);
		spec.setIndicator(app.createTabView(context, ozState, R.string.details));
		spec.setContent(this); // Handled by createTabContent()
		tabs.addTab(spec);

		// Add Stores tab view.
		spec = tabs.newTabSpec(TAB2_STORES_TAG);
		spec.setIndicator(app.createTabView(context, ozState, R.string.stores));
		spec.setContent(this); // Handled by createTabContent()
		tabs.addTab(spec);

		// Add Redeem or Purchase tab view.
		spec = tabs.newTabSpec(TAB3_REDEEM_TAG);
		// The third tab is labelled purchase for unbought gold offers and redeem for all others.
		if (isUnpurchasedGold())
			spec.setIndicator(app.createTabView(context, ozState, R.string.purchase));
		else
			spec.setIndicator(app.createTabView(context, ozState, R.string.redeem));
		spec.setContent(this); // Handled by createTabContent()
		tabs.addTab(spec);

		// Every tab switch goes through setupViewsPerTab, so redeem tab state is recomputed each
		// time that tab opens.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setupViewsPerTab(tabId);
			}
		});

		// -------------------------------------------------
		offerDescrView.setText(offer.name);
		// Expiry arrives as yyyy-MM-dd, for example "2020-03-05", and is displayed as " March 05,
		// 2020". If the date is missing or cannot be parsed, the field is cleared.
		SimpleDateFormat inSDF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Stays null when the offer has no expiry or it fails to parse.
		Date date = null;
		try {
			date = offer.expires == null ? null : inSDF.parse(offer.expires);
		} catch (ParseException e) {
			// Do nothing.
		}
		SimpleDateFormat outSDF = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
		String expires = date != null ? outSDF.format(date) : null;
		if (expires != null) {
			expires = " " + expires;
			offerExpirationView.setText(expires);
		}
		else
			offerExpirationView.setText(null);
	}
	
	/**
	 * Builds one dialog that is reused: hide() keeps it for the next show, and onPause dismisses
	 * it. Its content depends on the offer type: regular offers show the trinket reward, gold
	 * offers drop the in-store section, and unbought gold offers add the buy-and-redeem button and
	 * relabel accept as buy and save.
	 */
	private void setUpRedeemDialog() {
		// Set up dialog view.
		LayoutInflater li = getLayoutInflater();
		View redeemDialogView = li.inflate(R.layout.redeem_dialog, null);
		redeemDialogView.setMinimumWidth(displayRectangle.width());
		redeemDialogView.setMinimumHeight(displayRectangle.height());
	  TextView warnText = (TextView) redeemDialogView.findViewById(R.id.redeem_warning);
	  warnText.setText(R.string.redeem_offer_warning);
	  
	  View multiRedeemExplain  = redeemDialogView.findViewById(R.id.multi_redeem_explain);
	  multiRedeemExplain.setVisibility(View.GONE);
	  
	  TextView pipRedeemRewardsText = (TextView) redeemDialogView.findViewById(R.id.earn_pips);
	  pipRedeemRewardsText.setText(R.string.earn_pips_for_offer_redeem);
	  TextView pipRedeemRewards = (TextView) redeemDialogView.findViewById(R.id.pip_rewards);
	  pipRedeemRewards.setText(Integer.toString(offer.trinkets));
	  // The "XX" placeholder in the reward text becomes the trinket count; with 25 trinkets, every
	  // "XX" reads 25.
	  pipRedeemRewardsText.setText(pipRedeemRewardsText.getText().toString().replace("XX", Integer.toString(offer.trinkets)));
	  
    View buyAndRedeemText  = redeemDialogView.findViewById(R.id.buy_redeem_at_store_text);
    buyAndRedeemText.setVisibility(View.GONE);
    buyAndRedeemButton = (Button) redeemDialogView.findViewById(R.id.buy_redeem_button);
    buyAndRedeemButton.setVisibility(View.GONE);

    // Change dialog depending on whether accepted offer is a gold offer.
		acceptButton = (Button) redeemDialogView.findViewById(R.id.accept_button);
	  if (offer.golden_offer) {
	  	warnText.setText(R.string.luxe_offer_warning);
	  	View redeemInStoreLayout = redeemDialogView.findViewById(R.id.redeem_in_eldalia_store);
	  	redeemInStoreLayout.setVisibility(View.GONE);
	  	
	  	if (isUnpurchasedGold()) {
	  		// Show offer buy and redeem in one step option.
	  		pipRedeemRewards.setText(Integer.toString(offer.price));
	  		pipRedeemRewardsText.setText(getString(R.string.luxe_offer_cost)
	  				.replace("XX", Integer.toString(offer.price)));
	  		buyAndRedeemText = redeemDialogView.findViewById(R.id.buy_redeem_at_store_text);
	  		buyAndRedeemText.setVisibility(View.VISIBLE);
	  		buyAndRedeemButton = (Button) redeemDialogView.findViewById(R.id.buy_redeem_button);
	  		buyAndRedeemButton.setVisibility(View.VISIBLE);
	  		
	  		buyAndRedeemButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
	  			  // Distance is checked only against the first store in localStoreObjs.
	  			  if (offer.localStoreObjs.get(0).closeEnough(context)) {
	  			  	// Purchase runs in the background, and purchaseOfferComplete opens the barcode
	  			  	// screen once it succeeds.
	  			  	redeemAfterPurchase = true;
	  			  	redeemDialog.hide();
	  			  	progressDialog.show();
	  			  	new PurchaseOfferTask(doer, context, offer).execute();
	  			  }
	  			  else {
		  				// Not close enough: the redeem tab switches to the no-store state, so its
		  				// button then leads to the stores tab.
		  				setUpRedeemView(RedeemState.NO_STORE_NEARBY);
		  				redeemDialog.hide();
	  			  }
	  			}
	  		});
	  		
	  		TextView buySaveText = (TextView) redeemDialogView.findViewById(R.id.at_store_text);
	  		buySaveText.setText(R.string.buy_save_to_vc_text);
	  		buySaveText.setTextColor(getResources().getColor(R.color.gold));
	  		acceptButton.setText(R.string.buy_save_to_vc);
	  	}
	  }
		// For an unbought gold offer, accept buys without redeeming; for any other offer it opens
		// the barcode screen and closes this one.
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redeemDialog.hide();
				if (isUnpurchasedGold()) {
					progressDialog.show();
	  			new PurchaseOfferTask(doer, context, offer).execute();
	  		}
				else {
	  			// Launch ViewBarCodeActivity.
	  			startActivity(new Intent(context, ViewBarCodeActivity.class));
	  			finish();
				}
			}
		});

		cancelButton = (Button) redeemDialogView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redeemDialog.hide();
			}
		});
		
		redeemDialog = new AlertDialog.Builder(this)
		.setInverseBackgroundForced(true)
		.setView(redeemDialogView)
		.create();
	}
	
	/**
	 * Reuses the redeem dialog layout with everything but the message and one Close button hidden;
	 * it cannot be cancelled, so Close is the only way out.
	 */
	private void setUpPurchasedGoldDialog() {
		LayoutInflater li = getLayoutInflater();
		View purchasedDialogView = li.inflate(R.layout.redeem_dialog, null);
    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    purchasedDialogView.setLayoutParams(layoutParams);
    TextView warnText = (TextView) purchasedDialogView.findViewById(R.id.redeem_warning);
    warnText.setText(R.string.gold_purchased);
    TextView pipRedeemRewards = (TextView) purchasedDialogView.findViewById(R.id.pip_rewards);
    pipRedeemRewards.setVisibility(View.GONE);
    TextView pipRedeemRewardsText = (TextView) purchasedDialogView.findViewById(R.id.earn_pips);
    pipRedeemRewardsText.setVisibility(View.GONE);
    LinearLayout useInStore = (LinearLayout) purchasedDialogView.findViewById(R.id.redeem_in_eldalia_store);
    useInStore.setVisibility(View.GONE);
    TextView textView = (TextView) purchasedDialogView.findViewById(R.id.redeem_confirm);
    textView.setVisibility(View.GONE);
		cancelButton = (Button) purchasedDialogView.findViewById(R.id.cancel_button);
		cancelButton.setVisibility(View.GONE);
		acceptButton = (Button) purchasedDialogView.findViewById(R.id.accept_button);
		acceptButton.setText(R.string.close);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close dismisses both dialogs and finishes the activity, returning to the
				// previous screen after a purchase.
				redeemDialog.dismiss();
				purchasedDialog.dismiss();
				finish();
			}
		});

		purchasedDialog = new AlertDialog.Builder(this)
		.setInverseBackgroundForced(true)
		.setView(purchasedDialogView)
		.setCancelable(false)
		.create();
	}
	
	/**
	 * A tab host requires a factory that creates the content for a tab when needed.
	 */
	@Override
	public View createTabContent(String tag) {
		// Returns views that already exist in the loaded layout rather than new ones; the stores
		// tab gets its adapter over offer.localStoreObjs here.
		View view;
		if (tag.equals(TAB1_DETAILS_TAG)) {
			view = findViewById(R.id.details_img_layout);
		} else if (tag.equals(TAB2_STORES_TAG)) {
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(new StoresWMileageAdapter(this, offer.localStoreObjs));
			view = list;
		} else { // TAB3_REDEEM_TAG
			view = findViewById(R.id.redeem_button_layout);
		}
		return view;
	}

	/**
	 * Stores the state in actionState so the redeem button's click handler can read it later.
	 */
	private void setUpRedeemView(RedeemState state) {
		switch (state) {
		case REDEEM_READY:
			redeemButton.setVisibility(View.VISIBLE);
			bottomExplanation.setVisibility(View.VISIBLE);
			break;
		case NOT_ENOUGH:
			// Fills the warning with the available tokens and the price; with 40 tokens and a
			// price of 100, the string gets 40 and 100 and the redeem button is hidden.
			String warningMsg = String.format(
							context.getString(R.string.not_enough_tokens), app.getTokens().getAvailable(), offer.price);
			topExplanation.setText(warningMsg);
			topExplanation.setVisibility(View.VISIBLE);
			bottomExplanation.setVisibility(View.GONE);
			redeemButton.setVisibility(View.GONE);
			break;
		case NO_STORE_NEARBY:
			topExplanation.setText(R.string.no_nearby_stores);
			topExplanation.setVisibility(View.VISIBLE);
			bottomExplanation.setVisibility(View.GONE);
			// The button stays visible but is relabelled; its click handler sees NO_STORE_NEARBY
			// and switches to the stores tab.
			redeemButton.setText(R.string.find_nearest_store);
			break;
		}
		actionState = state;
	}
	
	private void setupViewsPerTab(String tabID) {
		// The grey coin bar shows the token cost and appears only on the redeem tab of an unbought
		// gold offer.
		RelativeLayout greyBarWCoins = (RelativeLayout) findViewById(R.id.grey_coin_bar);

		if (tabID.equals(TAB1_DETAILS_TAG)) {
			offerDetailsView = (TextView) findViewById(R.id.offer_details);
			offerDetailsView.setText(offer.details);
			greyBarWCoins.setVisibility(View.GONE);
			
			// Retrieve the image for the given URL
      ImageLoader.ImageListener listener = new MyImageListener();
  		// MyImageListener receives the bitmap and sizes the image view before showing it.
  		ImageCacheManager.getInstance().getImageLoader().get(offer.fullImageURL, listener);
  		
		} else if (tabID.equals(TAB2_STORES_TAG)) {
			greyBarWCoins.setVisibility(View.GONE);
		} else if (tabID.equals(TAB3_REDEEM_TAG)) {
			View view = findViewById(R.id.redeem_button_layout);
			topExplanation = (TextView) view.findViewById(R.id.top_explanation);
			bottomExplanation = (TextView) view.findViewById(R.id.bottom_explanation);
			redeemButton = (Button) view.findViewById(R.id.redeem_button);
			// Made visible again each time the tab opens, because NOT_ENOUGH hides it.
			redeemButton.setVisibility(View.VISIBLE);
      View lineSeparator  = findViewById(R.id.line_separator);
      lineSeparator.setVisibility(View.GONE);
			
			if (isUnpurchasedGold()) {
				redeemButton.setText(R.string.purchase);
	      TextView tokenCostView = (TextView) findViewById(R.id.token_cost);
	      tokenCostView.setText("" + offer.price);
				greyBarWCoins.setVisibility(View.VISIBLE);
				// A price above the available tokens blocks purchase: a price of 100 with 40
				// tokens available switches to NOT_ENOUGH.
				if (offer.price > app.getTokens().getAvailable())
					setUpRedeemView(RedeemState.NOT_ENOUGH);
			}
			else {
				greyBarWCoins.setVisibility(View.GONE);
	  	  // Near the first store, an offer that is already redeemed goes straight to its barcode;
	  	  // away from it, the tab switches to the no-store message.
	  	  if (offer.localStoreObjs.get(0).closeEnough(context)) {
  				if (offer.redeemed) {
						startActivity(new Intent(context, ViewBarCodeActivity.class));
						finish();
  				}
				}
				else {
					setUpRedeemView(RedeemState.NO_STORE_NEARBY);
				}
			}
			
			// Re-attached each time the tab opens; any state other than NO_STORE_NEARBY opens the
			// redeem dialog.
			redeemButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (actionState == RedeemState.NO_STORE_NEARBY) {
						tabs.setCurrentTab(TAB2_STORES_INDEX);
						actionState = null; // allows code for new tab to execute
					} else if (isUnpurchasedGold()) {
						redeemDialog.show();
					} else
						redeemDialog.show();
				}
			});
		}
	}
	
	/***
	 * Opens the details of a store selected on the stores tab.
	 */
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		Store localStore;
		Intent i;
		
		// Clicks count only on the stores tab, the one tab that shows the list.
		switch (tabs.getCurrentTab()) {
		case TAB1_DETAILS_INDEX:
			break;
		case TAB2_STORES_INDEX:
			localStore = (Store) lv.getItemAtPosition(position);
			// Stores with no offers are not opened.
			if (localStore.numOffers > 0) {
				// Put selected store in OzApplication for StoresDetail to access.
				app.setCurrentStore(localStore);
				
				i = new Intent(this, StoresDetail.class);
			  i.putExtra("com.eldalia.android.ozshop.OzState", ozState);
				startActivity(i);
			}
			break;
		}
	}

  // ImageListener which sizes the ImageView to the screen width, keeping the image's aspect ratio.
	public class MyImageListener implements ImageLoader.ImageListener {
	  @Override
	  public void onErrorResponse(VolleyError error) {
	  }
	
    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
    	// Does nothing when the bitmap is null, for example on an immediate call before the image
    	// has loaded.
    	Bitmap bitmap = response.getBitmap();
			if (bitmap != null) {
	    	int widthBitmap = bitmap.getWidth();
	    	int heightBitmap = bitmap.getHeight();
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	      // Height keeps the bitmap's aspect ratio at screen width: a 400 by 300 bitmap on a
	      // 1080-pixel screen gets height 0.75 × 1080 = 810.
	      double scaledHeight = ((double) heightBitmap / (double) widthBitmap) * screenWidth;
	      int height = (int) scaledHeight;
	      offerImg.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height));
	      offerImg.setScaleType(ImageView.ScaleType.FIT_XY);
	      // The logo shows until the network image view's own request for the same URL returns.
	      offerImg.setDefaultImageResId(R.drawable.eldalia_logo);
	      offerImg.setImageUrl(offer.fullImageURL, ImageCacheManager.getInstance().getImageLoader());
			}
  	}
  };

	// save offer callback
	@Override
	public void saveOfferComplete(String errorCodes, Integer id) {
		// Error strings longer than three characters mean failure; null or shorter strings are
		// taken as success.
		if (errorCodes != null && errorCodes.length() > 3) {
			progressDialog.hide();
			if (!isFinishing()) {
				alertDialog.setMessage(errorCodes);
				alertDialog.show();
			}
			// Re-enabled so the user can try to save again; on success the button stays disabled.
			saveButton.setEnabled(true);
		} else {
			// Keeps the new id on the offer, so an already-saved offer disables save next time the
			// screen opens.
			offer.user_offer_id = id;
			Toast.makeText(this, R.string.offer_saved, Toast.LENGTH_LONG).show();
      new SavedSearchTask(this, context).execute();
		}
	}

	@Override
	public void savedSearchComplete(String errorCodes) {
	}

	@Override
	public void purchaseOfferComplete(String errorCodes, TokensEtcResult tokensEtcResult) {
		// Same error rule as saving; on failure the progress dialog is hidden here, since
		// goldSearchComplete will not run.
		if (errorCodes != null && errorCodes.length() > 3) {
			progressDialog.hide();
			// A failed buy-and-redeem leaves the user here, free to buy and save instead.
			redeemAfterPurchase = false;
			if (!isFinishing()) {
				alertDialog.setMessage(errorCodes);
				alertDialog.show();
			}
		} else {
			// These three refreshes run in parallel. Only goldSearchComplete closes the progress
			// dialog and shows the purchased dialog, unless buy-and-redeem moves on to the barcode.
			new GoldSearchTask(this, context).execute();
			new PurchasedSearchTask(this, context).execute();
			new GetAccountInfoTask(this, context).execute();
			// Buy-and-redeem opens the barcode screen at once, without waiting for the three
			// refreshes.
			if (redeemAfterPurchase) {
				startActivity(new Intent(context, ViewBarCodeActivity.class));
				finish();
			}
		}
	}

	@Override
	public void purchasedSearchComplete(String errorCodes) {
	}

	@Override
	public void getAcctInfoComplete(String errorCodes) {
	}
	
	@Override
	public void goldSearchComplete(String errorCodes) {
		// Hidden on both outcomes because this callback ends the purchase flow.
		progressDialog.hide();
		if (errorCodes != null && errorCodes.length() > 3) {
			if (!isFinishing()) {
				alertDialog.setMessage(errorCodes);
				alertDialog.show();
			}
		} else {
			// isFinishing guards skip showing dialogs on an activity that is closing, for example
			// after buy-and-redeem finished it.
			if (!isFinishing())
				purchasedDialog.show();
		}
	}

  @Override
  public boolean isReady() {
  	// Ready once the offer reports its full image complete; timerCheckReadyComplete then shows
  	// that image.
  	return offer.isCompleteFullImage();
  }

  @Override
  public void timerCheckReadyComplete() {
    if (offer.getFullImage() != null)
    	offerImg.setImageDrawable(offer.getFullImage());
  }
  
	/***
	 * OnClickListener to handle saving of offers.
	 */
	private View.OnClickListener saveBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checking and then disabling the button stops a second save task from starting while
			// one is running; saveOfferComplete re-enables it only on error.
			if (saveButton.isEnabled()) {
				SaveOfferTask saveOfferTask = new SaveOfferTask(doer, offer);
				saveOfferTask.execute();
				saveButton.setEnabled(false);
			}
		}
	};

}
