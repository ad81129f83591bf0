/*
 * A plain holder for one address-book contact. The id, name, picture, e-mail addresses and mailing
 * place are set once by the constructor, while the invite and membership states are public fields
 * that callers change afterwards.
 */
package com.eldalia.android.ozshop.other;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A contact from the device's address book, marked ELDALIA when the server knows one of its
 * e-mail addresses.
 */
public class ContactFriend {

	public enum InviteStates {NO_INVITE, INVITE, INVITED}

	public enum States {ELDALIA, NOT_ELDALIA}

	public int acctID;
	public String name;
	public Bitmap picture;
	public ArrayList<String> emailAddresses;
	public String inviteEmailAddress;
	public String mailCity;
	public String mailState;
	public String mailCountry;
	/**
	 * Starts at NO_INVITE for every contact, while state has no initial value and stays null until
	 * a caller sets it.
	 */
	public InviteStates inviteFriend = InviteStates.NO_INVITE;
	public States state;

	public ContactFriend(int acctID, String name, Bitmap picture, ArrayList<String> emailAddresses,
			String inviteEmailAddress, String mailCity, String mailState, String mailCountry) {
		this.acctID = acctID;
		this.name = name;
		this.picture = picture;
		this.emailAddresses = emailAddresses;
		this.inviteEmailAddress = inviteEmailAddress;
		this.mailCity = mailCity;
		this.mailState = mailState;
		this.mailCountry = mailCountry;
	}
}
