/*
 * Holds one received request. Every new request starts UNCHECKED, and only callers move it to
 * CHECKED, since the class never changes state itself.
 */
package com.eldalia.android.ozshop.other;

/**
 * A friend request the user has received.
 */
public class FriendRequest {

	public enum States {UNCHECKED, CHECKED}

	public int friend_request_id;
	public String name;
	public String email_address;
	public States state = States.UNCHECKED;

	public FriendRequest(int friend_request_id, String name, String email_address) {
		this.friend_request_id = friend_request_id;
		this.name = name;
		this.email_address = email_address;
	}
}
