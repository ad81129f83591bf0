/*
 * Search results paged by offer count instead of store count, so each new page adds offers and any
 * stores not already held, cross-linking the two.
 */
package com.eldalia.android.ozshop.other;

import java.util.ArrayList;

public class SearchResultsPagedByOffer extends OfferSearchResults {
	
	public SearchResultsPagedByOffer() {
		//empty constructor
	}

	/**
	 * The superclass constructor calls isEndOfData(limit), which runs the override below and so
	 * counts offers.
	 */
	public SearchResultsPagedByOffer(ArrayList<Offer> offersIn,
			ArrayList<Store> storesIn, int limit) {
		super(offersIn, storesIn, limit);
	}
	
	public void add(ArrayList<Offer> newOffers, ArrayList<Store> newStores,
            int limit) {
		//possible duplicate stores
		ArrayList<Store> uniqueNewStores = new ArrayList<Store>();
		// Stores already held, matched by store_id, are dropped so no store is linked twice.
		for (Store store : newStores) {
			if (getStore(store.store_id) == null) {
				uniqueNewStores.add(store);
			}
		}
		OfferStoreXRef oldOffersNewStores = new OfferStoreXRef(this.offers, uniqueNewStores);
		oldOffersNewStores.doXRef(); //find stores related to previous offers
		this.stores.addAll(oldOffersNewStores.stores);
		
		// Runs after the new stores are appended, so new offers can match both old and new stores.
		OfferStoreXRef newOffersAllStores = new OfferStoreXRef(newOffers, this.stores);
		newOffersAllStores.doXRef(); //find stores related to new offers
		this.offers.addAll(newOffersAllStores.offers);
		// Fewer new offers than the page limit marks the end, for example 15 offers with a limit
		// of 20.
		isEndOfData = allDataLoaded(newOffers, limit);
	}
	
	protected boolean isEndOfData(int limit) {
		return allDataLoaded(offers, limit);
	}
	
	private Store getStore(int storeID) {
		Store result = null;
		for (Store store : stores) {
			if (store.store_id == storeID) {
				result = store;
				break;
			}//if
		}//for store
		return result;
	}//getStore

}
