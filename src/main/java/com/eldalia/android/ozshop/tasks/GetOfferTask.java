/*
 * Fetches a single offer by id, together with the stores that carry it, using the device's last
 * known location, and returns the offer to a GettingOffer. After parsing, each store and the offer
 * are linked both ways, so either side can reach the other. onPostExecute passes the error message
 * and the offer, which stays null if the request or parse failed before parseOffer returned.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;
import android.location.Location;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.LocHelper;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.Store;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class GetOfferTask extends ProxyServer<Void, Void, Void>
{
	private GettingOffer responder;
	private String getReqResponseStr;
	private Exception exception;
	private Offer offer;
	private ArrayList<Store> stores;
	private Context context;
	
	public GetOfferTask(Context context, GettingOffer responder,
			String offerID)
	{
		super(ServerRequest.GET_OFFER);
		this.responder = responder;
        this.context = context;
		addParam("offer_id", offerID);
		useCurrentLocation(context);
	}
	
	/**
	 * Called from the constructor, so lat and long are added alongside offer_id before the request
	 * runs.
	 */
	private void useCurrentLocation(Context context)
    {
		// Get the last known location.
	    Location location = LocHelper.getLastKnownLocation(context);
	    
	    addParam("lat", Double.toString(location.getLatitude()));
	    addParam("long", Double.toString(location.getLongitude()));
    }

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			getReqResponseStr = httpClientExecute();
			OzJsonParser parser = new OzJsonParser(context, getReqResponseStr);
			offer = parser.parseOffer();
			stores = parser.parseStoresList();
			
			// Link the store to the offer and vice versa.
			for (Store store : stores) {
				// For example, with two stores returned, each store's offers list gains this
				// offer's id, and the offer's localStoreObjs gains both store objects.
				store.offers.add(offer.offer_id);
				offer.localStoreObjs.add(store);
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
	public void onPostExecute(Void param)
	{
		super.onPostExecute(param);
		
		if(exception != null) {
			responder.getOfferComplete(exception.getMessage(), offer);
		}
		else {
			// Success is signalled with an empty string rather than null, so a responder
			// recognises success by an empty message.
			responder.getOfferComplete("", offer);
		}
	}
	
	public interface GettingOffer {
		void getOfferComplete(String errorMsg, Offer offer);
	}
}
