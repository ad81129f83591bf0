package com.eldalia.android.ozshop.activities;

import android.app.ProgressDialog;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.layout.ButtonBar;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.TimerCheckReadyTask;

/**
 * The stores and offers near the user, or near a searched place, as lists and on a map.
 */
public class Nearby extends OfferStoreTabsActivity implements TimerCheckReadyTask.TimerReadyChecker {

	private boolean waitingForResults = false;

	@Override
	protected void setUp() {
		setContentView(R.layout.nearby);
		ButtonBar.setupButtonBar(this, ButtonBar.ButtonBarButton.CHECKIN_BUTTON);
		setUpViews();
		tabs.setCurrentTab(app.getNearbyTabSelection());
		setNearTxtToCurrentLoc();
	}

	// A fresh first page; the lists are rebuilt when it arrives
	@Override
	protected void reload() {
		reloadStoreList = true;
		if (!progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(context, "", getString(R.string.searching));
		}
		search(false);
	}

	// The next page; the footer row shows the wait
	@Override
	protected void loadMoreAsync() {
		search(true);
	}

	// A search by keyword near the chosen place (or the current location), otherwise nearby
	private void search(boolean loadNextSet) {
		if (ozState == OzApplication.OzState.SEARCH) {
			new OfferStoreSearchTask(this, context, query, address, loadNextSet).execute();
		} else {
			new OfferStoreSearchTask(this, context, OfferStoreSearchTask.SearchType.NEARBY, loadNextSet).execute();
		}
	}

	@Override
	protected void setupTabView(String tag) {
		if (ozState == OzApplication.OzState.SEARCH && address != null) {
			setNearTxtToAddress();
		} else {
			setNearTxtToCurrentLoc();
		}
		refreshList();
	}

	// The results may still be on their way, e.g. the nearby search started at launch
	@Override
	protected void handleResultsNotReady() {
		if (!waitingForResults) {
			waitingForResults = true;
			new TimerCheckReadyTask(this, progressDialog).start();
		}
	}

	// TimerCheckReadyTask calls this
	@Override
	public boolean isReady() {
		return app.isLoaded(ozState);
	}

	// TimerCheckReadyTask calls this; results that never came are searched for again
	@Override
	public void timerCheckReadyComplete() {
		waitingForResults = false;
		if (isFinishing() == false) {
			if (isReady()) {
				refreshList();
			} else {
				reload();
			}
		}
	}

	// Nothing is shared from this screen, so no sharing results come back to it
	@Override
	public void RecordSocialSharingResultsComplete(String exceptionMessage) {
	}
}
