/*
 * Searches the server for offers and stores in one of three modes (keyword near an address,
 * nearby, or gold-available) and publishes the parsed results into the shared OzApplication. Each
 * constructor fixes the mode and queues the golden flag and coordinates. doInBackground adds
 * offset and limit, runs the request, parses offers and stores, and advances the page counter kept
 * for that mode. onPostExecute sets the internet status and calls the responder. The three page
 * counters are static, so every instance reads and advances the same values.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.LocHelper;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class OfferStoreSearchTask extends LoadMoreTask {
	public interface OfferStoreSearcher {
		public void offerStoreSearchTaskComplete(String exceptionMessage);
	}
	
	/**
	 * Static end positions of the pages already loaded, one per mode. Each constructor passes the
	 * current value through processLoadSetFlag and stores the result back, and each successful
	 * request adds RETURNED_STORES_LIMIT. With a limit of 20, for example, two successful nearby
	 * loads move nearbyIndexEnd from 0 to 40.
	 */
	private static Integer nearbyIndexEnd = 0;
	private static Integer searchIndexEnd = 0;
	private static Integer goldAvailIndexEnd = 0;
	
	public enum SearchType {
		NEARBY,
		LOC_KEYWORD,
		GOLD_AVAILABLE,
	}
	
	private OfferStoreSearcher responder;
	private SearchType searchType;
	
	private Exception exception;
	private String offerListResponse;
	
	public OfferStoreSearchTask(OfferStoreSearcher responder, Context context, String searchString, Address loc, boolean ... loadNextSet) {
		super(ServerRequest.AUTH_SEARCH);
		
		app = (OzApplication)context.getApplicationContext();
		
		this.responder = responder;
		
		searchType = SearchType.LOC_KEYWORD;
		
		searchIndexEnd = processLoadSetFlag(loadNextSet, searchIndexEnd);
		
		// "-1" is sent for keyword and nearby searches, while the gold-available search sends "1".
		addParam("golden", "-1");
		
		// With no address, the search uses the device's last known location from LocHelper
		// instead.
		if (loc == null)
			useCurrentLocation(responder, context);
		else {
			addParam("lat", Double.toString(loc.getLatitude()));
			addParam("long", Double.toString(loc.getLongitude()));	
		}
		
		addParam("keyword", searchString);
	}

	public OfferStoreSearchTask(OfferStoreSearcher responder, Context context, SearchType searchTypeParam, boolean ... loadNextSet) {
		super(ServerRequest.AUTH_SEARCH);
				
		app = (OzApplication)context.getApplicationContext();
		searchType = searchTypeParam;
		
		switch (searchType)
		{
		case NEARBY:
			nearbyIndexEnd = processLoadSetFlag(loadNextSet, nearbyIndexEnd);
			
			addParam("golden", "-1");
	
			useCurrentLocation(responder, context);
			break;
		case GOLD_AVAILABLE:
			goldAvailIndexEnd = processLoadSetFlag(loadNextSet, goldAvailIndexEnd);
			
			addParam("golden", "1");
	
			// add the lat and long
			useCurrentLocation(responder, context);
			break;
		case LOC_KEYWORD:
			// nothing to do here, the keyword constructor handles this case
			break;
		}
	}
	
	/**
	 * Uses the credentialed ProxyServer constructor. Whatever type is passed, it always sends
	 * golden -1 with the current location, and it resets only the nearby counter.
	 */
	public OfferStoreSearchTask(OfferStoreSearcher responder, Context context, SearchType searchTypeParam, String uname, String pswd) {
		super(ServerRequest.AUTH_SEARCH, uname, pswd);

		app = (OzApplication)context.getApplicationContext();
		searchType = searchTypeParam;
		nearbyIndexEnd = 0;	// a first page, so paging starts again
		
		addParam("golden", "-1");
		
		useCurrentLocation(responder, context);
	}
	
	private void useCurrentLocation(OfferStoreSearcher responder, Context context) {
		this.responder = responder;
		
		Location location = null;
		
		location = LocHelper.getLastKnownLocation(context);
		
		addParam("lat", Double.toString(location.getLatitude()));
		addParam("long", Double.toString(location.getLongitude()));		
	}
	
	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
		
	}
	
	

	@Override
	protected Void doInBackground(Void... params) {
		// Offset and limit are added here rather than in a constructor, and offset is inherited
		// from LoadMoreTask.
		addParam("offset", offset.toString());
		addParam("limit", OzApplication.RETURNED_STORES_LIMIT.toString());
				
		try
		{
			offerListResponse = httpClientExecute();
			
				OzJsonParser parser = new OzJsonParser(app, offerListResponse);

				offers = parser.parseOffersList();
				stores = parser.parseStoresList();
				
				switch (searchType) {
				case NEARBY:
					nearbyIndexEnd += OzApplication.RETURNED_STORES_LIMIT;
					app.setSearchResults(OzApplication.OzState.NEARBY, computeSearchResults(OzApplication.OzState.NEARBY));
					
					if ((offerListResponse != null) && (offset == 0)) // only cache the first page of results
						app.saveSearchResults(OzApplication.OzState.NEARBY, offerListResponse);
					break;
				case LOC_KEYWORD:					
					searchIndexEnd += OzApplication.RETURNED_STORES_LIMIT;
					app.setSearchResults(OzApplication.OzState.SEARCH, computeSearchResults(OzApplication.OzState.SEARCH));
					break;
				case GOLD_AVAILABLE:
					goldAvailIndexEnd += OzApplication.RETURNED_STORES_LIMIT;
					app.setSearchResults(OzApplication.OzState.GOLD_STORE, computeSearchResults(OzApplication.OzState.GOLD_STORE));
					break;
				}
				
				app.processAddtionalData(parser.parseAdditionalData());

		}
		catch (UnsupportedEncodingException e) {
			exception = e;
		} catch (ClientProtocolException e) {
			exception = e;
		} catch (OzApplication.OzAPIException e) {
			exception = e;
		} 
		

		return null;
	}
	
	
	
	@Override
	public void onPostExecute(Void blah)
	{
		super.onPostExecute(null);
		
		// Any caught failure marks the internet state ERROR and success marks it CONNECTED, both
		// before the responder is called on the UI thread.
		if (exception != null) {
			app.setInternetStatus(OzApplication.InternetState.ERROR);
			responder.offerStoreSearchTaskComplete(exception.getMessage());
		}
		else {
			app.setInternetStatus(OzApplication.InternetState.CONNECTED);
			responder.offerStoreSearchTaskComplete(null);
		}
	}

}
