/*
 * Abstract loader for one page of offer search results, built on LoadMoreTask. The constructor
 * resolves the load-next flags against a shared end index and adds the device's last known
 * latitude and longitude as request parameters. doInBackground adds the offset and limit, runs the
 * request, parses offers and stores, and stores the merged or fresh results in the application
 * under the given state. It saves the raw reply for the first page and handles additional data
 * from the reply. Exceptions land in the protected field, which stays null on success for
 * subclasses to read.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;
import android.location.Location;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.LocHelper;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.SearchResultsPagedByOffer;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public abstract class ValueCloudTask extends LoadMoreTask {

  /**
   * Static, so the paging position is shared by every instance and subclass and carries over from
   * one task to the next.
   */
  private static Integer endIndex = 0 ;
  protected Exception exception;
  private OzApplication.OzState ozState;
  private String searchResponseStr;

  public ValueCloudTask(Context context,
   ServerRequest serverReq, OzApplication.OzState ozState,
   boolean... loadNextSet) {
    super(serverReq);
    app = (OzApplication) context.getApplicationContext();
    this.ozState = ozState;
    endIndex = processLoadSetFlag(loadNextSet, endIndex);
    // The location is read once, when the task is built, and sent as decimal strings.
    Location location = LocHelper.getLastKnownLocation(context);
    addParam("lat", Double.toString(location.getLatitude()) );
    addParam("long", Double.toString(location.getLongitude()) );
  }

  @Override
  protected Void doInBackground(Void... arg0) {
    // offset and limit are added at execution time. With a limit of N, each successful page moves
    // endIndex forward by N.
    addParam("offset", offset.toString());
    addParam("limit", OzApplication.VALUE_CLOUD_OFFERS_LIMIT.toString());
    try {
      searchResponseStr = httpClientExecute();
      OzJsonParser parser = new OzJsonParser(app, searchResponseStr);

      offers = parser.parseOffersList();
      stores = parser.parseStoresList();
      // endIndex only advances after both parses succeed, so a failed page does not move it.
      endIndex += OzApplication.VALUE_CLOUD_OFFERS_LIMIT;
      // push search results into OzApplication and save
      app.setSearchResults(ozState, computeSearchResults2(ozState));
      // save only the first page of results
      if (searchResponseStr != null && offset == 0) {
        app.saveSearchResults(ozState, searchResponseStr);
      }

      // If the in-process flag is already set, this reply's additional data is skipped and the
      // flag is cleared, so the next task processes it.
      if (!app.getInProcessAdditionalData()) {
        app.processAddtionalData(parser.parseAdditionalData());
      } else {
        app.setInProcessAdditionalData(false);
      }

    } catch (UnsupportedEncodingException e) {
      exception = e;
    } catch (ClientProtocolException e) {
      exception = e;
    } catch (OzApplication.OzAPIException e) {
      exception = e;
    }
    return null;
  }

  private SearchResultsPagedByOffer computeSearchResults2
   (OzApplication.OzState ozState) {
    SearchResultsPagedByOffer searchResults;
    // when loading more, append the new set at the end
    if (loadingMore) {
      searchResults = app.getSearchResultsPagedByOffer(ozState);
      searchResults.add(offers, stores, OzApplication.VALUE_CLOUD_OFFERS_LIMIT);
    } else {
      // otherwise replace any existing offers & stores
      searchResults = new SearchResultsPagedByOffer
       (offers, stores, OzApplication.VALUE_CLOUD_OFFERS_LIMIT);
    }
    return searchResults;
  }
}
