/*
 * Runs an Android Geocoder lookup off the UI thread and reports the result to a GeocoderTask. It
 * turns a place name into up to five addresses, or a point into one address. A failed or empty
 * lookup is stored as an IOException whose message the responder receives. On success that message
 * is null, because the field starts as an Exception with no message.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.eldalia.android.ozshop.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeTask extends AsyncTask<Void, Void, Void>
{
	public interface GeocoderTask {
		void geocodeNameComplete(String errorMsg, List<Address> addrs, boolean displaySuggestions);
		void geocodePointComplete(String errorMsg, List<Address> addrs);
	}
	
	private String inputStr;
	private LatLng inputPnt;
	private GeocoderTask responder;
	private Context context;
	private boolean displaySuggestions;
	
	private Exception exception;
	private List<Address> addrs;
	private Geocoder geocoder;
	
	public GeocodeTask(GeocoderTask responder, Context contxt, String userStr, 
			LatLng geoPt, boolean displaySuggestionsIn)
	{
		this.responder = responder;
		context = contxt;
		exception = new Exception();
		inputStr = userStr;
		inputPnt = geoPt;
		geocoder = new Geocoder(context, Locale.getDefault());
		displaySuggestions = displaySuggestionsIn;
	}
	
	@Override
    protected Void doInBackground(Void... params)
    {	  
    	try
		{
			// A non-null name takes precedence; inputPnt is read only when inputStr is null.
			if(inputStr != null) {
				addrs = geocoder.getFromLocationName(inputStr, 5);
			} else {
				addrs = geocoder.getFromLocation(inputPnt.latitude,
					inputPnt.longitude, 1);
			}
    		
    		// An empty result is turned into an IOException, so it reaches the responder by the
    		// same path as a geocoder I/O failure. Its message is the no-address text followed by
    		// the name or the point.
    		if (addrs == null || addrs.size() < 1) {
           	    throw new IOException(context.getString(R.string.no_addr_found) + 
    			    (inputStr != null ? inputStr : inputPnt));
       	    }
		}
		catch (IOException e)
		{
			exception = e;
		}
		
		return null;
    }
    
    @Override
    protected void onPostExecute(Void arg)
    {   
    	super.onPostExecute(arg);
		
    	if(inputStr == null && inputPnt == null) {
    		responder.geocodePointComplete(exception.getMessage(), addrs);
    	} else {
    		responder.geocodeNameComplete(exception.getMessage(), addrs, displaySuggestions);
    	}
    }
}
