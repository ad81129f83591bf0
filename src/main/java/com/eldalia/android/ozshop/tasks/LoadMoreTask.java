/*
 * Base for paged search tasks. It holds the parsed offers and stores, the load-more flag, the
 * request offset and the application, and turns them into search results. Subclasses call
 * processLoadSetFlag from their constructor and must set app before computeSearchResults runs.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OfferSearchResults;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.Store;

import java.util.ArrayList;

public abstract class LoadMoreTask extends ProxyServer<Void, Void, Void>
{
	protected ArrayList<Offer> offers;
	protected ArrayList<Store> stores;
	protected boolean loadingMore;
	protected Integer offset = 0;
	protected OzApplication app;
	
	public LoadMoreTask(ServerRequest serverReq)
	{
		super(serverReq);
	}
	
	public LoadMoreTask(ServerRequest serverReq, String uname, String pswd)
	{
		super(serverReq, uname, pswd);
	}
	
	/**
	 * The index comes in as a value, so the caller must store the returned end index. It returns
	 * the passed index when loading more, and 0 for a fresh search, where offset keeps its default
	 * of 0. An empty varargs array counts as a fresh search.
	 */
	protected Integer processLoadSetFlag(boolean[] loadMoreNotOverwrite,
			Integer indexEnd) {
		// loadMoreNotOverwrite: if true, "load more..." clicked request, else overwrite request (new fresh search)
		loadingMore = loadMoreNotOverwrite.length > 0 ? loadMoreNotOverwrite[0] : false;
		
		if(loadingMore) { // load next set
			offset = indexEnd;
		} else { // fresh search
			indexEnd = 0;
		}
		
		return indexEnd;
	}
	
	protected OfferSearchResults computeSearchResults(OzApplication.OzState ozState)
	{
		OfferSearchResults searchResults;
		
		if(loadingMore) {
			searchResults = app.getSearchResults(ozState);
			searchResults.add(offers, stores, OzApplication.RETURNED_STORES_LIMIT);
		}
		else { // fresh search, don't need to merge old and new results.
			searchResults = new OfferSearchResults(offers, stores, OzApplication.RETURNED_STORES_LIMIT);
		}
		return searchResults;
	}
}
