package com.eldalia.android.ozshop.other;

import java.util.ArrayList;

/**
 * Holds the offers and stores of a search, cross-linked, plus whether the last page has been
 * reached.
 */
public class OfferSearchResults {
	
	protected ArrayList<Offer> offers;
	protected ArrayList<Store> stores;
	protected boolean isEndOfData;

	/**
	 * An empty result already counts as end of data, so no further page is requested.
	 */
	public OfferSearchResults() {
		offers = new ArrayList<Offer>();
		stores = new ArrayList<Store>();
		isEndOfData = true;
	}//search result obj
		
	public OfferSearchResults(ArrayList<Offer> offersIn, ArrayList<Store> storesIn,
			                  int limit) {
		OfferStoreXRef offerStoreXref = new OfferStoreXRef(offersIn, storesIn);
        offerStoreXref.doXRef();
        offers = offerStoreXref.offers;
		stores = offerStoreXref.stores;
		// Calls the overridable isEndOfData(int), so a subclass's rule applies here too, with the
		// subclass's fields not yet set.
		isEndOfData = isEndOfData(limit);
	}
	
	public void add(ArrayList<Offer> newOffers, ArrayList<Store> newStores,
			            int limit) {
		// Existing offers are kept; only new offers with unseen ids are appended before the new
		// stores are linked.
		OfferStoreXRef offerStores = new OfferStoreXRef(this.offers, newStores);
		offerStores.addUniqueOffers(newOffers);	
		offerStores.doXRef();
		this.stores.addAll(offerStores.stores);
		offers = offerStores.offers; //this includes the newly downloaded offers
		// Paging here is by store: fewer new stores than limit means the last page.
		isEndOfData = allDataLoaded(newStores, limit);
	}
	
	//overridden by the paged by offer representation
	protected boolean isEndOfData(int limit) {
		return allDataLoaded(stores, limit);
	}
	
	/**
	 * True only for a non-null list shorter than limit; a full page of exactly limit items means
	 * more may follow.
	 */
	protected static boolean allDataLoaded(ArrayList<?> dataArray, int limit) {
		return (dataArray != null && dataArray.size() < limit);
	}
	
	public ArrayList<Offer> getOffers() {
		return offers;
	}
	
	/* Replaces the offer with the same id, also in the offers
	 * of the store objects
	 */
	public void putOffer(Offer updatedOffer) {
		// Each store's offer list is searched for the offer wherever it sits there.
		int index = 0;
		for (Offer offer : offers) {
			if (updatedOffer.offer_id == offer.offer_id) {
				offers.set(index, updatedOffer);
				for (Store store : stores) {
		        	for (int i = 0; i < store.offerObjs.size(); i++) {
		        		if (store.offerObjs.get(i).offer_id == updatedOffer.offer_id) {
		        			store.offerObjs.set(i, updatedOffer);
				        }
		        	}//for
				}//for store
				break;
			} else {
				index++;
			}//if/else
		}//for offer
	}//putOffer
	
	public ArrayList<Store> getStores() {
		return stores;
	} 
	
	public boolean isEndOfData() {
		return isEndOfData;
	}
	
}//OfferSearchResults
