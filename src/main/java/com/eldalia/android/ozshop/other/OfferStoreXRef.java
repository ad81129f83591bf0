package com.eldalia.android.ozshop.other;

import java.util.ArrayList;

/**
 * Links offers and stores both ways using the offer ids each store lists.
 */
public class OfferStoreXRef {
	
	public ArrayList<Offer> offers;
	public ArrayList<Store> stores;
	private boolean xrefFinished;
	
	public OfferStoreXRef(ArrayList<Offer> offersIn, ArrayList<Store> storesIn) {
		offers = offersIn;
		stores = storesIn;
	}
	
	/**
	 * Runs at most once per instance, so calling again adds no duplicate links.
	 */
	public void doXRef() {
		if (!xrefFinished) {
			xrefFinished = true;
			findRelatedOffersStores();
		}
	}
	
	public void addUniqueOffers(ArrayList<Offer> newOffers) {
		for (Offer newOffer : newOffers) {
			if (getOffer(newOffer.offer_id) == null) {
				offers.add(newOffer);
			}
		}//for
	}
	
	private void findRelatedOffersStores() {
		//find related offers and stores
		for (Store store : stores) {
			// Ids with no matching offer in this list are skipped; each store's offerObjs and each
			// offer's localStoreObjs must already be non-null.
			for (Integer offerID : store.offers) {
				Offer offer = getOffer(offerID);
				if (offer != null) {
					//add the related offer
					store.offerObjs.add(offer);
					//add the store where it can be redeemed
					offer.localStoreObjs.add(store);
				}//if
			}//for offerID
		}//for store
	}//findRelatedOffersStores
	
	/**
	 * Linear scan; returns the first offer with that id, or null.
	 */
	private Offer getOffer(int offerID) {
		Offer result = null;
		for (Offer offer : offers) {
			if (offer.offer_id == offerID) {
				result = offer;
				break;
			}//if
		}//for offer
		return result;
	}//getOffer
    
}
