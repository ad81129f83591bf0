/*
 * Lets the user pick offers from the saved, shared and purchased lists, then delete or redeem
 * them, and share redeemed offers with friends or on Facebook. onCreate builds the confirm and
 * post-redeem dialogs, setUpViews wires the buttons, and refreshList fills the lists from the
 * application's cached search results into offersList, the shared selection. Deleting and sharing
 * start one server task per offer and count them in serverReqCnt; each callback decrements it, and
 * the last one moves the flow on. Redeeming several offers switches to a gallery in which staying
 * on an offer for half a second redeems it, tracked by arrays indexed by gallery position. The
 * flow ends with the redeemed dialog, whose sharing results are recorded before the screen
 * finishes.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.OzApplication.OzState;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.adapters.RedeemOfferGalleryAdapter;
import com.eldalia.android.ozshop.adapters.ValueCloudOfferAdapter;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.SearchResultsPagedByOffer;
import com.eldalia.android.ozshop.other.TokensEtcResult;
import com.eldalia.android.ozshop.tasks.CheckinAsyncTask;
import com.eldalia.android.ozshop.tasks.DeleteOfferTask;
import com.eldalia.android.ozshop.tasks.GoldSearchTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.RecordSocialSharingResultsTask;
import com.eldalia.android.ozshop.tasks.RedeemOfferTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.ShareOfferTask;
import com.eldalia.android.ozshop.tasks.SharedSearchTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the callback interface of every async task it starts, so each task reports back here
 * on completion.
 */
public class ValueCloudEdit extends Activity implements
		DeleteOfferTask.DeletingOffer, OfferStoreSearchTask.OfferStoreSearcher,
		GoldSearchTask.GoldSearcher, SavedSearchTask.SavedSearcher,
		SharedSearchTask.SharedSearcher, PurchasedSearchTask.PurchasedSearcher,
		ShareOfferTask.SharingOffer, CheckinAsyncTask.CheckInTask,
		RedeemOfferTask.RedeemingOffer, FaceBookActions.FBActionResponse,
		RecordSocialSharingResultsTask.RecordSocialSharingResultsDoer,
		TimerCheckReadyTask.TimerReadyChecker {

	/**
	 * Fraction of the display width used for gallery images; a 1080 px wide display gives
	 * (int)(1080 * 0.68) = 734.
	 */
	private static final double PROPORTION_OF_SCREEN_WIDTH = 0.68;
	private static int imgWidth;

	private Context context;

	private LinearLayout savedEmpty;
	private LinearLayout sharedEmpty;
	private LinearLayout luxeEmpty;
	private TextView emptyListTitle;
	private ImageView emptyListImage;
	private TextView emptyListDetails;
	private Button savedEmptyListButton;
	private Button sharedEmptyListButton;
	private Button luxeEmptyListButton;
	/**
	 * The selected offers in selection order; gallery positions, timer slots and Facebook publish
	 * results are all indexed by position in this list.
	 */
	private ArrayList<Offer> offersList;
	private OzApplication app;
	/**
	 * Visible window frame, used as the minimum width and height of both the redeem and redeemed
	 * dialogs.
	 */
	private Rect displayRectangle;
	private Animation animation;
	/**
	 * Per gallery position, true once that offer's countdown has fired and redemption was
	 * requested; allocated on the first multi-offer accept.
	 */
	private boolean[] offerRedeemComplete;
	private Button deleteSelectedButton;
	private Button redeemSelectedButton;
	private ProgressDialog progressDialog;
	private AlertDialog redeemDialog, redeemedDialog,
			loadingErrDialog, luxeDeleteDialog, storeNotCloseDialog,
			storeDifferentDialog;
	/**
	 * Outstanding server requests, shared by the delete, refresh and share flows; each flow resets
	 * or sets it before starting its tasks.
	 */
	private int serverReqCnt;
	private Button doneButton;
	/**
	 * Gallery position of the offer on screen; stays -1 until the gallery first reports a
	 * selection.
	 */
	private int currentOfferPosition = -1;
	private Gallery gallery;
	private CountDownTimer[] timer;
	/**
	 * Set when the user asks to share in-app but has no friends, so the flow ends on the
	 * add-friends screen instead of finishing.
	 */
	private boolean goToAddFriendsActivity = false;
	private TextView pipRedeemRewards;
	private TextView pipRedeemRewardsText;
	private RedeemOfferGalleryAdapter adapter;
	private Button previousButton;
	private Button nextButton;
	private Button acceptButton;
	private Button cancelButton;
	/**
	 * Sum of trinkets over the offers being redeemed, shown in both dialogs.
	 */
	private int totalRewardPips;
	private TextView multi_redeem_explain_text;
	private TextView pipRedeemedRewards;
	private ToggleButton shareOzButton;
	private TextView shareOzText;
	private ToggleButton shareFbButton;
	private LoginButton loginFbButton;
	private TextView pipRedeemedRewardsText;
	private static final long countDown = 1;
	private Button shareButton;
	public FaceBookActions fbActions;
	private AlertDialog alertDialog;
	/**
	 * True while a Facebook login started by the share button is pending, so updateUI posts the
	 * stories only for that login.
	 */
	private boolean firstTimeLoggedIntoFB = false;
	/**
	 * Set by setSharing from the loaded friends list; false until friends are loaded.
	 */
	private boolean hasFriends;
	private static final long intervalMilliseconds = 500;

	/**
	 * START creates and starts a position's countdown, CHECK only asks whether it has already
	 * fired, and CANCEL stops the stored countdown.
	 */
	private enum TimerStates {
		START, CHECK, CANCEL
	}

	/**
	 * Both dialogs are built before setContentView and use displayRectangle, measured just before
	 * them, as their size. fbActions must exist first because setUpRedeemedDialog attaches the
	 * login button to it, and refreshList runs after setUpViews because it fills the empty-state
	 * views found there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OzApplication) getApplication();
		context = this;
		fbActions = new FaceBookActions(this, savedInstanceState, this);
		displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		setUpRedeemDialog();
		setUpRedeemedDialog();
		setContentView(R.layout.value_cloud_edit);
		setUpViews();
		refreshList();
	}

	private void setUpViews() {
		// Created only when missing, so existing selections survive a repeat call.
		if (offersList == null) {
			offersList = new ArrayList<Offer>();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));

		// The shared error dialog; pressing OK also closes this screen.
		loadingErrDialog = new AlertDialog.Builder(context).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
						dlg.dismiss();
						ValueCloudEdit.this.finish();
					}
				}).create();
		luxeDeleteDialog = new AlertDialog.Builder(context)
				.setMessage(R.string.luxe_offers_not_deleted)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
						dlg.dismiss();
					}
				}).create();
		storeNotCloseDialog = new AlertDialog.Builder(context)
				.setMessage(R.string.offer_store_not_close_enough)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
						dlg.dismiss();
					}
				}).create();
		storeDifferentDialog = new AlertDialog.Builder(context)
				.setMessage(R.string.offer_store_not_same)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
						dlg.dismiss();
					}
				}).create();

		doneButton = (Button) findViewById(R.id.done_btn);
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		deleteSelectedButton = (Button) findViewById(R.id.delete_selected_btn);
		deleteSelectedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Golden offers are never deleted; they only trigger a notice. Every other offer
				// is flagged and gets its own DeleteOfferTask, with serverReqCnt counting them so
				// deleteOfferComplete can tell when the last one returns. For example, three
				// selected offers with one golden start two tasks, and serverReqCnt becomes 2.
				boolean luxeSelected = false, offerDelete = false;
				deleteSelectedButton.setEnabled(false);

				if (offersList.size() > 0) {
					serverReqCnt = 0;
					for (Offer offer : offersList) {
						if (offer.golden_offer) {
							luxeSelected = true;
						} else {
							offer.toBeDeleted = true;
							serverReqCnt++;
							progressDialog.show();
							offerDelete = true;
							new DeleteOfferTask((DeleteOfferTask.DeletingOffer) ValueCloudEdit.this
									.context, offer).execute();
						}
					}
					if (offerDelete && serverReqCnt == 0) {
						finish();
					}
				}

				if (luxeSelected) {
					luxeDeleteDialog.show();
				}

				// Re-enabled as soon as the tasks are launched, not when they finish.
				deleteSelectedButton.setEnabled(true);
			}
		});
		redeemSelectedButton = (Button) findViewById(R.id.redeem_selected_btn);
		redeemSelectedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the first store of each offer is checked. The first offer close enough
				// fixes storeID, any close offer at another store marks a mismatch, and trinkets
				// are summed only for offers at storeID. For example, offers at store 7 worth 10
				// and 5 give 15. Being too far from a store takes priority over a store mismatch,
				// and an empty selection does nothing.
				boolean storeNotCloseEnough = false, diffStoreSelected = false;
				int storeID = -1;

				redeemSelectedButton.setEnabled(false);

				if (offersList.size() > 0) {
					serverReqCnt = 0;
					totalRewardPips = 0;
					for (Offer offer : offersList) {
						if (!offer.localStoreObjs.get(0).closeEnough(context)) {
							storeNotCloseEnough = true;
						} else {
							if (storeID == -1)
								storeID = offer.localStoreObjs.get(0).store_id;
							if (offer.localStoreObjs.get(0).store_id != storeID) {
								diffStoreSelected = true;
							} else {
								totalRewardPips += offer.trinkets;
							}
						}
					}
					if (storeNotCloseEnough) {
						storeNotCloseDialog.show();
					} else if (diffStoreSelected) {
						storeDifferentDialog.show();
					} else {
						// The wording and the explanation line depend on whether one offer or
						// several are being redeemed.
						if (offersList.size() == 1) {
							multi_redeem_explain_text.setVisibility(View.GONE);
							pipRedeemRewardsText
									.setText(R.string.earn_pips_for_offer_redeem);
						} else {
							pipRedeemRewardsText
									.setText(R.string.earn_pips_for_offers_redeem);
							multi_redeem_explain_text
									.setVisibility(View.VISIBLE);
						}
						pipRedeemRewards.setText(Integer
								.toString(totalRewardPips));
						// The text was just reset from the resource, so the "XX" placeholder is
						// always present to take the total, e.g. 15.
						pipRedeemRewardsText.setText(pipRedeemRewardsText
								.getText()
								.toString()
								.replace("XX",
										Integer.toString(totalRewardPips)));
						redeemDialog.show();
					}
				}
				redeemSelectedButton.setEnabled(true);
			}
		});
		savedEmpty = (LinearLayout) findViewById(R.id.saved_empty);
		sharedEmpty = (LinearLayout) findViewById(R.id.shared_empty);
		luxeEmpty = (LinearLayout) findViewById(R.id.luxe_empty);
		emptyListTitle = (TextView) findViewById(R.id.title_txt);
		emptyListImage = (ImageView) findViewById(R.id.empty_list_img);
		emptyListDetails = (TextView) findViewById(R.id.details_txt);
		// Each empty-state layout holds its own button with the same id, so each lookup is scoped
		// to its layout.
		savedEmptyListButton = (Button) savedEmpty
				.findViewById(R.id.empty_list_btn);
		sharedEmptyListButton = (Button) sharedEmpty
				.findViewById(R.id.empty_list_btn);
		luxeEmptyListButton = (Button) luxeEmpty
				.findViewById(R.id.empty_list_btn);

		// Flashes the Next button when a gallery countdown fires and its offer is redeemed.
		animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully
													// visible to invisible
		animation.setDuration(500); // duration - half a second
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(0); // Play the animation once
		animation.setRepeatMode(Animation.REVERSE);

	}

	/**
	 * Rebuilds offersList from the cached results of the SAVED, SHARED and PURCHASED states.
	 * Unredeemed offers still flagged toBeDeleted are kept, so selections survive onResume, and
	 * the flag is cleared on redeemed offers. If any state's results are not loaded, resultsReady
	 * starts a readiness task and this returns early. That task's completion calls back into
	 * timerCheckReadyComplete, which runs this again.
	 */
	private void refreshList() {
		// The redeem gallery works through offersList by position, so it is not rebuilt then.
		if (gallery != null)
			return;
		if (offersList.size() > 0)
			offersList.clear();
		for (OzApplication.OzState state : OzApplication.OzState.values()) {
			switch (state) {
			case SAVED:
				SearchResultsPagedByOffer searchResults = app
						.getSearchResultsPagedByOffer(state);
				if (resultsReady(searchResults)) {
					// No offers shows the saved empty state with its shop button; otherwise the
					// list gets an adapter and a click handler that toggles selection.
					if (searchResults.getOffers().isEmpty()) {
						emptyListTitle = (TextView) savedEmpty
								.findViewById(R.id.title_txt);
						emptyListTitle.setText(R.string.no_saved_offers);
						emptyListImage = (ImageView) savedEmpty
								.findViewById(R.id.empty_list_img);
						emptyListImage.setImageResource(R.drawable.icon_star_off);
						emptyListDetails = (TextView) savedEmpty
								.findViewById(R.id.details_txt);
						emptyListDetails.setText(R.string.saved_desc);
						savedEmptyListButton.setVisibility(View.VISIBLE);
						savedEmptyListButton
								.setBackgroundResource(R.drawable.btn_orange_background);
						savedEmptyListButton.setText(R.string.shop_saved_offers);
					} else {
						ArrayList<Offer> offerList = searchResults.getOffers();
						for (Offer offer : offerList) {
							if (offer.redeemed) {
								offer.toBeDeleted = false;
							} else if (offer.toBeDeleted) {
								offersList.add(offer);
							}
						}
						// Row clicks go to setOfferCheckmark with this list, so the offer is read
						// from the right adapter.
						final ListView savedList = (ListView) findViewById(R.id.saved_list);
						ValueCloudOfferAdapter adapter = new ValueCloudOfferAdapter(
								context, state, offerList, true);
						savedList.setAdapter(adapter);
						savedList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										setOfferCheckmark(
												savedList, v,
												position);
									}
								});
					}
				} else
					return;
				break;
			case SHARED:
				searchResults = app
						.getSearchResultsPagedByOffer(state);
				if (resultsReady(searchResults)) {
					// Same pattern as the saved list; the shared empty state keeps its default
					// image and offers an add-friends button.
					if (searchResults.getOffers().isEmpty()) {
						emptyListTitle = (TextView) sharedEmpty
								.findViewById(R.id.title_txt);
						emptyListTitle.setText(R.string.no_shared_offers);
						emptyListDetails = (TextView) sharedEmpty
								.findViewById(R.id.details_txt);
						emptyListDetails.setText(R.string.shared_desc);
						sharedEmptyListButton.setVisibility(View.VISIBLE);
						sharedEmptyListButton
								.setBackgroundResource(R.drawable.btn_blue_background);
						sharedEmptyListButton.setText(R.string.add_friends);
					} else {
						ArrayList<Offer> offerList = searchResults.getOffers();
						for (Offer offer : offerList) {
							if (offer.redeemed) {
								offer.toBeDeleted = false;
							} else if (offer.toBeDeleted) {
								offersList.add(offer);
							}
						}
						final ListView sharedList = (ListView) findViewById(R.id.shared_list);
						ValueCloudOfferAdapter adapter = new ValueCloudOfferAdapter(
								context, state, offerList, true);
						sharedList.setAdapter(adapter);
						sharedList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										setOfferCheckmark(
												sharedList, v,
												position);
									}
								});
					}
				} else
					return;
				break;
			case PURCHASED:
				searchResults = app
						.getSearchResultsPagedByOffer(state);
				if (resultsReady(searchResults)) {
					if (searchResults.getOffers().isEmpty()) {
						emptyListTitle = (TextView) luxeEmpty
								.findViewById(R.id.title_txt);
						emptyListTitle.setText(R.string.no_gold_offers);
						emptyListImage = (ImageView) luxeEmpty
								.findViewById(R.id.empty_list_img);
						// The purchased empty state shows no image.
						emptyListImage.setImageDrawable(null);
						emptyListDetails = (TextView) luxeEmpty
								.findViewById(R.id.details_txt);
						emptyListDetails.setText(R.string.gold_desc);
						luxeEmptyListButton.setVisibility(View.VISIBLE);
						luxeEmptyListButton
								.setBackgroundResource(R.drawable.btn_gold_background);
						luxeEmptyListButton.setText(R.string.shop_gold_offers);
					} else {
						ArrayList<Offer> offerList = searchResults.getOffers();
						for (Offer offer : offerList) {
							if (offer.redeemed) {
								offer.toBeDeleted = false;
							} else if (offer.toBeDeleted) {
								offersList.add(offer);
							}
						}
						final ListView luxeList = (ListView) findViewById(R.id.luxe_list);
						ValueCloudOfferAdapter adapter = new ValueCloudOfferAdapter(
								context, state, offerList, true);
						luxeList.setAdapter(adapter);
						luxeList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										setOfferCheckmark(
												luxeList, v,
												position);
									}
								});
					}
				} else
					return;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keeps the row's checkbox, the offer's toBeDeleted flag and offersList in step; a row without
	 * a checkbox view is ignored. Checking an offer also toasts the name of its first store.
	 */
	private void setOfferCheckmark(ListView listView, View v, int position) {
		CheckedTextView checkTxtView = (CheckedTextView) v
				.findViewById(R.id.checkbox);
		if (checkTxtView != null) {
			checkTxtView.toggle();
			Offer offer = (Offer) listView.getItemAtPosition(position);
			if (checkTxtView.isChecked()) {
				offer.toBeDeleted = true;
				offersList.add(offer);
				Toast.makeText(getApplicationContext(),
						"Closest Store: " + offer.localStoreObjs.get(0).name,
						Toast.LENGTH_SHORT).show();
			} else {
				offer.toBeDeleted = false;
				offersList.remove(offer);
			}
		}
	}

	/**
	 * Builds the confirm-redeem dialog and keeps its text views in fields, so the redeem button
	 * handler can fill in the totals before showing it.
	 */
	private void setUpRedeemDialog() {
		View redeemDialogView = getLayoutInflater().inflate(
				R.layout.redeem_dialog, null);
		redeemDialogView.setMinimumWidth(displayRectangle.width());
		redeemDialogView.setMinimumHeight(displayRectangle.height());
		TextView redeemWarning = (TextView) redeemDialogView
				.findViewById(R.id.redeem_warning);
		redeemWarning.setText(R.string.redeem_offer_warning_plural);
		pipRedeemRewards = (TextView) redeemDialogView
				.findViewById(R.id.pip_rewards);
		pipRedeemRewardsText = (TextView) redeemDialogView
				.findViewById(R.id.earn_pips);
		multi_redeem_explain_text = (TextView) redeemDialogView
				.findViewById(R.id.multi_redeem_explain);
		// cancelButton is reassigned by setUpRedeemedDialog, so after onCreate the field holds the
		// redeemed dialog's button; this listener stays bound to this view.
		cancelButton = (Button) redeemDialogView
				.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				redeemDialog.hide();
			}
		});

		acceptButton = (Button) redeemDialogView
				.findViewById(R.id.accept_button);
		acceptButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				redeemDialog.hide();
				// Any count other than one takes the gallery path. The redeem button opens this
				// dialog only for a non-empty selection, so this means two or more offers.
				if (offersList.size() != 1) {
					// Sized from offersList on the first accept and reused on later accepts.
					if (offerRedeemComplete == null) {
						offerRedeemComplete = new boolean[offersList.size()];
						Arrays.fill(offerRedeemComplete, Boolean.FALSE);
						timer = new CountDownTimer[offersList.size()];
					}
					// Replaces the whole screen with the multi-redeem layout, so the list views
					// from value_cloud_edit are no longer shown.
					setContentView(R.layout.multi_redeem);
					gallery = (Gallery) findViewById(R.id.redeem_gallery);
					imgWidth = (int) (getWindowManager().getDefaultDisplay()
							.getWidth() * PROPORTION_OF_SCREEN_WIDTH);
					adapter = new RedeemOfferGalleryAdapter(context, offersList,
							imgWidth);
					
					gallery.setAdapter(adapter);
					final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
					// Inserts size minus two disabled buttons after the group's first child; e.g.
					// five offers add three at indices 1 to 3. onItemSelected checks the child at
					// the gallery position, so the group needs one child per offer.
					for (int i = 0; i < offersList.size() - 2; i++) {
						RadioButton newRadioButton = new RadioButton(context);
						newRadioButton.setEnabled(false);
						radioGroup.addView(newRadioButton, i+1);
					}

					previousButton = (Button) findViewById(R.id.previous_btn);
					previousButton.setOnClickListener(new OnClickListener() {

						// Steps back one offer. Unless the offer at currentOfferPosition is
						// redeemed or its countdown already fired, its timer is cancelled, so an
						// offer is redeemed only when the user stays on it.
						public void onClick(View v) {
							if (currentOfferPosition > 0) {
								gallery.setSelection(currentOfferPosition - 1,
										true);
								// Only stops the old timer when the offer being left is not yet
								// redeemed.
								if (!offersList.get(currentOfferPosition).redeemed) {
									if (!timerCountDownFinished(
											TimerStates.CHECK,
											currentOfferPosition)) {
										timerCountDownFinished(
												TimerStates.CANCEL,
												currentOfferPosition);
									}
								}
							}
						}
					});
					nextButton = (Button) findViewById(R.id.next_btn);
					nextButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Before the last offer this advances and cancels a pending countdown
							// as Previous does. On the last offer it acts as Done and shows the
							// redeemed dialog with the pip total.
							if (currentOfferPosition < gallery.getCount() - 1) {
								gallery.setSelection(currentOfferPosition + 1,
										true);
								if (!offersList.get(currentOfferPosition).redeemed) {
									if (!timerCountDownFinished(
											TimerStates.CHECK,
											currentOfferPosition)) {
										timerCountDownFinished(
												TimerStates.CANCEL,
												currentOfferPosition);
									}
								}
							} else {
								redeemDialog.dismiss();
								if (offersList.size() > 1) {
									pipRedeemedRewardsText
											.setText(R.string.Offers_Redeemed);
								}
								pipRedeemedRewards.setText(Integer
										.toString(totalRewardPips));
								redeemedDialog.show();
							}
						}
					});

					gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
						// Remembers the Previous button's colour so it is repainted only when the
						// selection crosses position 0.
						boolean isBrown = true;

						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							currentOfferPosition = position;
							radioGroup.clearCheck();
							// Mirrors the gallery position in the radio indicator; this needs a
							// radio child at every position.
							RadioButton btn = (RadioButton) radioGroup.getChildAt(currentOfferPosition);
							btn.setChecked(true);
							if (position == 0) {
								if (!isBrown) {
									previousButton.setBackgroundColor(getResources()
											.getColor(R.color.brown));
									isBrown = true;
								}
							} else {
								if (isBrown) {
									previousButton.setBackgroundColor(getResources()
											.getColor(R.color.gold));
									isBrown = false;
								}
							}
							if (position == gallery.getCount() - 1) {
								nextButton.setText(R.string.done);
							} else {
								if (nextButton.getText().equals(
										getString(R.string.done))) {
									nextButton.setText(R.string.next);
								}
							}
							// Starts the half-second countdown for the newly selected offer unless
							// it has already fired.
							if (!timerCountDownFinished(TimerStates.CHECK, position)) {
								timerCountDownFinished(TimerStates.START,
										position);
							}
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				} else {
					// A single offer skips the gallery: it is stored as the application's current
					// offer and the barcode screen takes over.
					redeemDialog.dismiss();
					app.setCurrentOffer(offersList.get(0));
					startActivity(new Intent(context, ViewBarCodeActivity.class));
					finish();
				}
			}
		});
		redeemDialog = new AlertDialog.Builder(this).setInverseBackgroundForced(
				true).setView(redeemDialogView).create();
	}

	/**
	 * Builds the post-redeem dialog with toggles for in-app and Facebook sharing. The share
	 * button's label and enabled state follow the toggles through setButtonState. Its sharing text
	 * needs the friends list, so it is set now if friends are loaded, or later by
	 * timerCheckReadyComplete.
	 */
	public void setUpRedeemedDialog() {
		View redeemedDialogView = getLayoutInflater().inflate(
				R.layout.redeemed_screen, null);
		redeemedDialogView.setMinimumWidth(displayRectangle.width());
		redeemedDialogView.setMinimumHeight(displayRectangle.height());

		shareOzButton = (ToggleButton) redeemedDialogView
				.findViewById(R.id.toggleButton_oz);
		shareOzButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setButtonState();
			}
		});
		shareOzText = (TextView) redeemedDialogView
				.findViewById(R.id.oz_shared_text);
		shareFbButton = (ToggleButton) redeemedDialogView
				.findViewById(R.id.toggleButton_fb);
		shareFbButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setButtonState();
			}
		});
		loginFbButton = (LoginButton) redeemedDialogView
				.findViewById(R.id.redeemed_login_fb_btn);
		fbActions.setLoginButton1Action(loginFbButton);
		pipRedeemedRewardsText = (TextView) redeemedDialogView
				.findViewById(R.id.offer_redeemed_text);
		pipRedeemedRewards = (TextView) redeemedDialogView
				.findViewById(R.id.pip_reward);

		cancelButton = (Button) redeemedDialogView
				.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				redeemedDialog.dismiss();
				finish();
			}
		});

		shareButton = (Button) redeemedDialogView
				.findViewById(R.id.share_button);
		// Initial label when friends are already loaded and there is at least one.
		if (app.isLoaded(OzState.FRIENDS) && app.getFriends().size() > 0) {
			shareButton.setText(R.string.share_w_all_friend);
		}
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In-app sharing sends one ShareOfferTask per offer to every friend except the one
				// who shared that offer; e.g. friends 3, 5 and 9 with shared_by 5 give [3, 9].
				// Each shareComplete decrements serverReqCnt through handleRefreshVCComplete. With
				// no friends, the add-friends jump is only flagged. Facebook sharing logs in first
				// when no session is open, and updateUI then posts.
				if (shareOzButton.isChecked()) {
					if (hasFriends) {
						shareButton.setText(R.string.share_w_all_friend);
						progressDialog.show();
						serverReqCnt = 0;
						for (Offer offer : offersList) {
							ArrayList<Integer> friendIDs = new ArrayList<Integer>();
							for (Friend friend : app.getFriends()) {
								if (offer.shared_by != friend.friend_id){
									friendIDs.add(friend.friend_id);
								}
							}
							serverReqCnt++;
							new ShareOfferTask((ShareOfferTask.SharingOffer) context, context, offer, friendIDs)
									.execute();
						}
					} else {
						goToAddFriendsActivity = true;
					}
				}
				if (shareFbButton.isChecked()) {
					progressDialog.show();
					if (!fbActions.sessionOpened()) {
						firstTimeLoggedIntoFB = true;
						loginFbButton.performClick();
					} else {
						postOfferRedeemToUsersFbWall();
					}
				} else if (goToAddFriendsActivity) {
					goAddFriendsActivity();
				}
			}
		});

		redeemedDialog = new AlertDialog.Builder(this).setInverseBackgroundForced(
				true).setView(redeemedDialogView).create();
		
		// If friends are not loaded yet, a readiness task runs and its completion sets the sharing
		// text; otherwise the sharing text is set at once.
		if (app.isLoaded(OzState.FRIENDS)) {
			setSharing();
		} else {
			new TimerCheckReadyTask(this, progressDialog).start();
		}
		setButtonState();
	}

	/**
	 * Returns at once from refreshList in gallery mode, so positions stay stable.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
		fbActions.onResume();
	}

	/**
	 * The progress dialog is dismissed on every pause and is not shown again on resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null)
			progressDialog.dismiss();
		fbActions.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Called by the platform; forwards login results to fbActions, which then calls updateUI.
		fbActions.onDestroy();
		// A countdown still running would redeem an offer after the screen is gone.
		if (timer != null)
			for (CountDownTimer t : timer)
				if (t != null)
					t.cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		fbActions.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null results mean that state is not loaded yet. Each such call starts its own
	 * TimerCheckReadyTask, which reports through isReady and timerCheckReadyComplete.
	 */
	private boolean resultsReady(SearchResultsPagedByOffer searchResults) {
		boolean finished = true;
		if (searchResults == null) {
			new TimerCheckReadyTask(this, progressDialog).start();
			finished = false;
		}
		return finished;
	}

	/**
	 * Returns true only when the offer at offerPosition has already fired. START stores a 500 ms
	 * countdown whose onFinish marks the slot done, flashes Next and requests redemption, so
	 * staying on offer 2 for half a second redeems offer 2. CANCEL needs a countdown already
	 * stored for that position.
	 */
	private boolean timerCountDownFinished(TimerStates timerState,
			final int offerPosition) {
		boolean finished = false;

		if (!offerRedeemComplete[offerPosition]) {
			if (timerState == TimerStates.START) {
				timer[offerPosition] = new CountDownTimer(500, intervalMilliseconds) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						offerRedeemComplete[offerPosition] = true;
						nextButton.startAnimation(animation);
						offerRedeem(offerPosition);
					}
				}.start();
			}
			if (timerState == TimerStates.CANCEL) {
				timer[offerPosition].cancel();
			}
		} else {
			finished = true;
		}
		return finished;
	}

	/**
	 * Sends a check-in at the offer's first store and a redeem request as two independent tasks;
	 * redeemComplete later marks the offer redeemed. Already-redeemed offers are skipped.
	 */
	void offerRedeem(int offerPosition) {
		Offer offer = offersList.get(offerPosition);
		if (!offer.redeemed) {
			new CheckinAsyncTask(ValueCloudEdit.this, context,
					offer.localStoreObjs.get(0)).execute();
			new RedeemOfferTask(ValueCloudEdit.this, context, offer)
					.execute();
		}
	}

	/**
	 * Readiness test polled by TimerCheckReadyTask: true once the value-cloud data is loaded.
	 */
	public boolean isReady() {
		return app.isLoaded(OzState.VALUE_CLOUD);
	}

	/**
	 * Retries the list fill, and sets the sharing text and share button only when friends have
	 * loaded.
	 */
	public void timerCheckReadyComplete() {
		refreshList();
		if (app.isLoaded(OzState.FRIENDS)) {
			setSharing();
			setButtonState();
		}
	}

	/**
	 * Requires the friends list to be loaded; decides between the share invitation and the
	 * invite-friends text.
	 */
	private void setSharing() {
		if (app.getFriends().size() > 0) {
			hasFriends = true;
			shareOzText.setText(R.string.earn_shared_offer);
		} else {
			hasFriends = false;
			shareOzText.setText(R.string.no_friends_invite);
		}
	}

	/**
	 * With Facebook sharing on, the button is always enabled and green. Otherwise its label
	 * depends on hasFriends, and it is enabled only while in-app sharing is checked.
	 */
	private void setButtonState() {
		if (!shareFbButton.isChecked()) {
			if (!hasFriends) {
				shareButton.setText(R.string.manage_friends);
				shareButton.setBackgroundResource(R.drawable.btn_blue_background);
			} else {
				shareButton.setText(R.string.share_w_all_friend);
				shareButton.setBackgroundResource(R.drawable.btn_green_background);
			}
			if (!shareOzButton.isChecked()) {
				shareButton.setEnabled(false);
			} else {
				shareButton.setEnabled(true);
			}
		} else {
			shareButton.setText(R.string.share_w_all_friend);
			shareButton.setBackgroundResource(R.drawable.btn_green_background);
			shareButton.setEnabled(true);
		}
	}

	/**
	 * Clears the flag first, then returns to HomeActivity with the activities above it cleared,
	 * asking it to open the add-friends state.
	 */
	private void goAddFriendsActivity() {
		goToAddFriendsActivity = false;
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.eldalia.android.ozshop.OzState", OzState.FRIENDS_ADD);
		startActivity(intent);
		finish();
	}

	/**
	 * Four searches start, and serverReqCnt is set to 4 to match their four callbacks, each routed
	 * through handleRefreshVCComplete; the screen finishes after the fourth success.
	 */
	private void refreshValueCloud() {
		serverReqCnt = 4;
		new OfferStoreSearchTask(this, context, OfferStoreSearchTask.SearchType.NEARBY)
				.execute();
		new GoldSearchTask(this, context).execute();
		new SavedSearchTask(this, context, false).execute();
		new SharedSearchTask(this, context, false).execute();
	}

	/**
	 * A message of three characters or fewer, or null, counts as success, e.g. "OK". The last
	 * successful delete triggers the value-cloud refresh. An error still decrements the count but
	 * shows the error dialog, whose OK closes the screen.
	 */
	public void deleteOfferComplete(String errMsg) {
		serverReqCnt--;
		if (errMsg == null || errMsg.length() <= 3) {
			if (serverReqCnt == 0)
				refreshValueCloud();
		} else {
			if (!isFinishing()) {
				progressDialog.hide();
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		}
	}

	/**
	 * Shared by the search and share callbacks: the last success closes the progress dialog and
	 * finishes; any error shows the error dialog.
	 */
	private void handleRefreshVCComplete(String errMsg) {
		serverReqCnt--;
		if (errMsg == null || errMsg.length() <= 3) {
			if (serverReqCnt == 0) {
				progressDialog.dismiss();
				finish();
			}
		} else {
			if (!isFinishing()) {
				progressDialog.hide();
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		}
	}

	public void savedSearchComplete(String errMsg) {
		handleRefreshVCComplete(errMsg);
	}

	public void sharedSearchComplete(String errMsg) {
		handleRefreshVCComplete(errMsg);
	}

	public void purchasedSearchComplete(String errMsg) {
		handleRefreshVCComplete(errMsg);
	}

	public void offerStoreSearchTaskComplete(String errMsg) {
		handleRefreshVCComplete(errMsg);
	}

	public void goldSearchComplete(String errMsg) {
		handleRefreshVCComplete(errMsg);
	}

	/**
	 * Shares reuse the same counter, so the last successful share finishes the screen.
	 */
	public void shareComplete(String errMsg, TokensEtcResult tokensEtcResult) {
		handleRefreshVCComplete(errMsg);
	}

	/**
	 * Check-ins only report errors; success needs no action.
	 */
	public void checkinComplete(String errMsg, TokensEtcResult tokensEtcResult) {
		if (errMsg != null && errMsg.length() > 3 && !isFinishing()) {
			loadingErrDialog.setMessage(errMsg);
			loadingErrDialog.show();
		}
	}

	/**
	 * Marks the first offer with a matching offer_id as redeemed. An error closes the confirm
	 * dialog and shows the message.
	 */
	public void redeemComplete(int offerID, String errMsg,
			TokensEtcResult tokensEtcResult) {
		if (errMsg == null || errMsg.length() <= 3) {
			int i = 0;
			for (Offer offer : offersList) {
				if (offer.offer_id == offerID) {
					offersList.get(i).redeemed = true;
					break;
				}
				i++;
			}
		} else {
			if (!isFinishing()) {
				redeemDialog.dismiss();
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		}
	}

	/**
	 * One row per offer: user_offer_id and 0 for a successful post or 1 for a failure, filled by
	 * showPublishResult and sent by RecordSocialSharingResultsTask.
	 */
	long[][] offersIDAndResult = null;

	/**
	 * Called by fbActions after a login change; it posts only when the login was started by the
	 * share button, and only once.
	 */
	public void updateUI(FaceBookActions.LogInID loginID) {
		if (firstTimeLoggedIntoFB) {
			firstTimeLoggedIntoFB = false;
			postOfferRedeemToUsersFbWall();
		}
	}

	/**
	 * Posts one story per offer. The URL comes from a resource template with the server name
	 * chosen by SERVER_TYPE and the user offer and offer ids filled in. The results array is
	 * allocated once, sized by the current selection.
	 */
	private void postOfferRedeemToUsersFbWall() {
		if (offersIDAndResult == null) {
			offersIDAndResult = new long[offersList.size()][2];
		}
		for (Offer offer : offersList) {
			String offerURL = getString(R.string.fb_post_offer_url);
			offerURL = offerURL
					.replace("SERVER_NAME",
							OzApplication.SERVER_TYPE.matches("TEST") ? "staging.shop-backend.example"
									: "api.shop-backend.example");
			offerURL = offerURL.replace("[user_offer_id]",
					Long.toString(offer.user_offer_id));
			offerURL = offerURL.replace("[offer_id]",
					Integer.toString(offer.offer_id));
			fbActions.onClickPostStory("offer", offerURL, "eldalia_app:redeem");
		}
	}

	/**
	 * Index of the next publish result; starting at -1 makes the first result land in row 0.
	 */
	int offerCnt = -1;

	public void showPublishResult(String alertMessage) {
		offerCnt++;
		// Each publish result is matched to an offer by arrival order, not by ID. The code assumes
		// one callback per offer, arriving in the order the posts were made.
		offersIDAndResult[offerCnt][0] = offersList.get(offerCnt).user_offer_id;
		// Any message without "Success" is toasted and recorded as 1. When the last row is filled,
		// e.g. row 2 of three offers, the whole table is sent to the server.
		int resultValue = 0;
		if (!alertMessage.contains("Success")) {
			Toast.makeText(context, alertMessage, Toast.LENGTH_LONG).show();
			resultValue = 1;
		}
		offersIDAndResult[offerCnt][1] = resultValue;
		if (offerCnt == offersList.size() - 1) {
			new RecordSocialSharingResultsTask(this, context, offersIDAndResult)
					.execute();
		}
	}

	public void userFriends(List<GraphUser> friends) {
	}

	/**
	 * Closes both dialogs. After a successful record it goes to the add-friends screen if that was
	 * requested, or finishes.
	 */
	@Override
	public void RecordSocialSharingResultsComplete(String errMsg) {
		progressDialog.dismiss();
		redeemedDialog.dismiss();
		if (errMsg != null && errMsg.length() > 3) {
			if (!isFinishing()) {
				loadingErrDialog.setMessage(errMsg);
				loadingErrDialog.show();
			}
		} else {
			if (goToAddFriendsActivity) {
				goAddFriendsActivity();
			} else {
				finish();
			}
		}
	}
}
