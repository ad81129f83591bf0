/*
 * Runs the authenticated gold-store offer search near the last known location, one page at a time,
 * and stores fresh or merged results in OzApplication under the GOLD_STORE state. A static counter
 * shared by all instances records how far paging has reached. The constructor either resets that
 * counter or uses it as the offset, and a successful fetch advances it by one page. onPostExecute
 * then reports the error message, or null on success, to the GoldSearcher.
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

public class GoldSearchTask extends LoadMoreTask
{
	/**
	 * Static, so a later load-more task, which is a new instance, starts where the previous one
	 * ended.
	 */
	private static Integer goldAvailIndexEnd = 0;

	private GoldSearcher responder;
	private Exception exception;
	
	private String goldSearchResponseStr;
	
	// loadMoreNotOverwrite: if true, "see more..." clicked request, else refresh request
	public GoldSearchTask(GoldSearcher responder, Context context, boolean... loadMoreNotOverwrite)
	{
		super(ServerRequest.GOLD_SEARCH_AUTH);
		this.responder = responder;
		this.app = (OzApplication)context.getApplicationContext();
		
		// Say the page limit is 10. A fresh search resets the counter to 0 and requests offset 0,
		// and after success the counter is 10. A following load-more request then uses offset 10
		// and leaves the counter at 20.
		goldAvailIndexEnd = processLoadSetFlag(loadMoreNotOverwrite, goldAvailIndexEnd);
		
		Location location = LocHelper.getLastKnownLocation(context);		
		addParam("use_auth", "1");
		addParam("lat", Double.toString(location.getLatitude()));
		addParam("long", Double.toString(location.getLongitude()));
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		addParam("offset", offset.toString());
		addParam("limit", OzApplication.GOLD_STORE_OFFERS_LIMIT.toString());
		
		try
		{
			goldSearchResponseStr = httpClientExecute();
			OzJsonParser parser = new OzJsonParser(app, goldSearchResponseStr);
			offers = parser.parseOffersList();
			stores = parser.parseStoresList();
			
			// The counter moves only after the reply has been fetched and parsed, so a failed page
			// is requested again at the same offset next time.
			goldAvailIndexEnd = goldAvailIndexEnd + OzApplication.GOLD_STORE_OFFERS_LIMIT;
			app.setSearchResults(OzApplication.OzState.GOLD_STORE, computeSearchResults2(OzApplication.OzState.GOLD_STORE));
			
			//Save the first page of search results in case it is needed
			if(goldSearchResponseStr != null && offset == 0) {
				app.saveSearchResults(OzApplication.OzState.GOLD_STORE, goldSearchResponseStr);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			exception = e;
		}
		catch (ClientProtocolException e)
		{
			exception = e;
		}
		catch (OzApplication.OzAPIException e)
		{
			exception = e;
		}
		
		return null;
	}
	
	@Override
	public void onPostExecute(Void params)
	{
		super.onPostExecute(null);
		
		if(exception != null) {
			responder.goldSearchComplete(exception.getMessage());
		}
		else {
			responder.goldSearchComplete(null);
		}
	}
	
	private SearchResultsPagedByOffer computeSearchResults2(OzApplication.OzState ozState)
	{
		SearchResultsPagedByOffer searchResults;
		
		// Load-more adds the new page to the results object the application already holds, instead
		// of replacing it.
		if(loadingMore) {
			searchResults = app.getSearchResultsPagedByOffer(ozState);
			searchResults.add(offers, stores, OzApplication.GOLD_STORE_OFFERS_LIMIT);
		}
		else { // fresh search, don't need to merge old and new results.
			searchResults = new SearchResultsPagedByOffer(offers, stores, OzApplication.GOLD_STORE_OFFERS_LIMIT);
		}
		return searchResults;
	}

	public interface GoldSearcher
	{
		void goldSearchComplete(String errorMsg);
	}
}
