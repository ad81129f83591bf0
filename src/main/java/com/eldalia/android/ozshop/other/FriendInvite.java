/*
 * Holds one sent invitation as the id, name and address it was built with; the fields stay public
 * and mutable.
 */
package com.eldalia.android.ozshop.other;

/**
 * A friend invitation the user has sent.
 */
public class FriendInvite {

	public int friend_invite_id;
	public String name;
	public String email_address;

	public FriendInvite(int friend_invite_id, String name, String email_address) {
		this.friend_invite_id = friend_invite_id;
		this.name = name;
		this.email_address = email_address;
	}
}
