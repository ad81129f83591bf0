/*
 * A store record built on OzData, with address, location, distance from the user, its offer ids
 * and the linked Offer objects, plus a started map image download. closeEnough decides whether the
 * user is near enough, widening the effective distance by the location fix's accuracy.
 */
package com.eldalia.android.ozshop.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.tasks.DownloadableImage;

import java.util.ArrayList;

public class Store extends OzData {
	
	private static final double METERS_IN_A_MILE = 1609.344;
	private static final double MILES_IN_A_METER = 0.000621371192;
	/**
	 * These two are public and not final, and closeEnough reads them on every call, so a change
	 * takes effect on the next check.
	 */
	public static double TESTING_THRESHHOLD_MILES = 1000;
	public static double RELEASE_THRESHHOLD_MILES = 3; //3 miles

	public int store_id;
	public double distance; //in miles from user
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zipcode;
	public double locLat;
	public double locLong;
	public String miniMapURL;
	public ArrayList<Integer> offers;
	public ArrayList<Offer> offerObjs;
	public int numOffers;
	public boolean checkedIn;
	private DownloadableImage storeMapImage;
	public int check_in_trinkets;
	private double THRESHHOLD_MILES_CURRENT;
	/**
	 * Set when the instance is created; DISTANCE_THRESHHOLD_METERS is then 1000 × 1609.344, or
	 * 1,609,344 meters.
	 */
	public double DISTANCE_THRESHHOLD_MILES = TESTING_THRESHHOLD_MILES;
	public double DISTANCE_THRESHHOLD_METERS = DISTANCE_THRESHHOLD_MILES * METERS_IN_A_MILE;


	public Store(int id, String storeName, String storeLogo,
			      ArrayList<Integer> offerList, double distanceIn) {
		super(storeName, storeLogo);
		THRESHHOLD_MILES_CURRENT = DISTANCE_THRESHHOLD_MILES;
		store_id = id;
		offers = offerList;
		distance = distanceIn;
		// The offer count is taken from the id list at construction and is not updated if that
		// list changes later.
		numOffers = offerList.size();
	}
	
	public boolean closeEnough(Context context) {
		Location location = LocHelper.getLastKnownLocation(context);
		float locAccuracy = location.getAccuracy();
		
		// A SERVER_TYPE of "TEST" selects the 1000-mile testing threshold; any other value selects
		// the 3-mile release one.
		if (OzApplication.SERVER_TYPE.contentEquals("TEST")) {
			THRESHHOLD_MILES_CURRENT = TESTING_THRESHHOLD_MILES;
		} else {
			THRESHHOLD_MILES_CURRENT = RELEASE_THRESHHOLD_MILES;
		}
		
		//adjust by location accuracy is relative to the threshhold going inward, always lower
		return (distance + locAccuracy*MILES_IN_A_METER <= THRESHHOLD_MILES_CURRENT);
	}//closeEnough
	
	public double getDistance() {
		return distance;
	}
	
	public void initStoreMapImage(String URL) {
		storeMapImage = new DownloadableImage(URL);
		storeMapImage.start();
	}
	
	public boolean isCompleteStoreMapImage() {
		return (storeMapImage == null ? false : storeMapImage.isComplete());
	}

	public Drawable getStoreMapImage() {
		return (storeMapImage == null ? null : storeMapImage.getDrawable());
	}

}//Store
