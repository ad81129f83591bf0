package com.eldalia.android.ozshop.other;

import android.graphics.Bitmap;

/**
 * A friend of the user, with the picture of a matching device contact when one is found.
 */
public class Friend {

	public int friend_id;
	public String name;
	public String email_address;
	/**
	 * Null when no device contact matched.
	 */
	public Bitmap picture;
	/**
	 * Starts false for every friend.
	 */
	public boolean toBeDeleted;

	public Friend(int friend_id, String name, String email_address, Bitmap picture) {
		this.friend_id = friend_id;
		this.name = name;
		this.email_address = email_address;
		this.picture = picture;
	}
}
