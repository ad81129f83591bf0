package com.eldalia.android.ozshop.other;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A row of the "friends using Eldalia" list: a contact or a Facebook friend who has an account.
 */
public class FacebookContactFriend extends ContactFriend {

	/**
	 * Not set by the constructor; null until assigned.
	 */
	public String fb_id;
	/**
	 * Hides ContactFriend.picture, which the constructor leaves null; code that holds the object
	 * as a ContactFriend sees that null Bitmap.
	 */
	public Drawable picture;

	public FacebookContactFriend(int acctID, String name, Drawable picture,
			ArrayList<String> emailAddresses, String inviteEmailAddress, String mailCity,
			String mailState, String mailCountry) {
		super(acctID, name, null, emailAddresses, inviteEmailAddress, mailCity, mailState,
				mailCountry);
		this.picture = picture;
	}
}
