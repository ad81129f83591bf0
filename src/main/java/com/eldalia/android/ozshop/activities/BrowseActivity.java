package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.tasks.GetOfferTask;

/*
 * For Deep Linking via offer_id.
 */
public class BrowseActivity extends Activity implements GetOfferTask.GettingOffer {
  /**
   * Deep-link entry point: resolves an offer id from the URI and routes to the offer details or,
   * failing that, to Home.
   */
  protected Context context;
  protected OzApplication.OzState ozState;
  private OzApplication app;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    app = (OzApplication) getApplication();
    ozState = OzApplication.OzState.HOME;

    // A null URI means there is no deep link, so the user is sent straight to Home.
    Uri URIdata = getIntent().getData(); // "running" intent - will be null if not in Browse mode
    if (URIdata != null) {
      String path = URIdata.getPath();
      // The offer id is everything after the first "." in the path, e.g. "/offer.123" gives "123";
      // with no "." indexOf returns -1 and the whole path is used.
      String offerID = path.substring(path.indexOf(".") + 1);
      // get offer for offer_id via async requests
      new GetOfferTask(context, BrowseActivity.this, offerID).execute();
    } else {
      Intent intent = new Intent(context, HomeActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Home will be top activity
      intent.putExtra("com.eldalia.android.ozshop.OzState", ozState); // default
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void getOfferComplete(String errMsg, Offer offer) {
    // Error strings of three characters or fewer are treated as no error and the offer is shown.
    if (errMsg != null && errMsg.length() > 3) {
      app.setErrorString(errMsg);
      Intent intent = new Intent(context, HomeActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Home will be top activity
      intent.putExtra("com.eldalia.android.ozshop.OzState", ozState); // default
      startActivity(intent);
      finish();
    } else {
      app.setCurrentOffer(offer);
      Intent intent = new Intent(context, DetailStoreRedeemTabs.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // offer details will be top activity
      intent.putExtra("com.eldalia.android.ozshop.OzState", ozState);
      startActivity(intent);
      finish();
    }
  }
}
