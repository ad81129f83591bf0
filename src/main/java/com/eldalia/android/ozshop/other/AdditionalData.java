package com.eldalia.android.ozshop.other;

import java.util.ArrayList;

/**
 * The additional_data block of a server reply: ids of new shared offers, friend requests and
 * invitations, and the user's counts.
 */
public class AdditionalData {

	public int available_trinkets;
	public ArrayList<Integer> shared_offers;
	public ArrayList<Integer> friend_requests;
	public ArrayList<Integer> friend_invitations;
	public int total_friends;
	public ArrayList<Integer> golden_offers;

	/**
	 * The lists are kept as passed, not copied, and none is checked for null.
	 */
	public AdditionalData(int availableTrinkets, ArrayList<Integer> sharedOffers,
			ArrayList<Integer> friendRequests, ArrayList<Integer> friendInvitations,
			int totalFriends, ArrayList<Integer> goldenOffers) {
		available_trinkets = availableTrinkets;
		shared_offers = sharedOffers;
		friend_requests = friendRequests;
		friend_invitations = friendInvitations;
		total_friends = totalFriends;
		golden_offers = goldenOffers;
	}
}
