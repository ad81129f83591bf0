package com.eldalia.android.ozshop.other;

import android.graphics.drawable.Drawable;

/**
 * A Facebook friend of the user, marked ELDALIA when the server knows the Facebook id.
 */
public class FacebookFriend {

	public enum States {ELDALIA, NOT_ELDALIA}

	public String fb_id;
	public String name;
	public String mailCity;
	public String mailState;
	public String mailCountry;
	public String pictureURL;
	/**
	 * Null until assigned; the constructor only takes the URL.
	 */
	public Drawable picImage;
	/**
	 * Null until set; the constructor does not give a state.
	 */
	public States state;

	public FacebookFriend(String fb_id, String name, String mailCity, String mailState,
			String mailCountry, String pictureURL) {
		this.fb_id = fb_id;
		this.name = name;
		this.mailCity = mailCity;
		this.mailState = mailState;
		this.mailCountry = mailCountry;
		this.pictureURL = pictureURL;
	}
}
