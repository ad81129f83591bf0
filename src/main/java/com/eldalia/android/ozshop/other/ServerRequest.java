/*
 * A fixed table of server endpoints: each constant pairs a path with whether the call must be
 * authenticated. The public constructor sets host to an empty string, and the no-argument one
 * leaves host and path null with authRequired false. Callers share these static instances, and
 * their fields are public and not final, so a write to one constant is seen by every other user of
 * it.
 */
package com.eldalia.android.ozshop.other;

public class ServerRequest {

	private static final String API_PATH = "/api";
	public String host;
	public String path;
	public boolean authRequired;

	/**
	 * Paths are stored as given, already starting with the /api prefix.
	 */
	public ServerRequest(String pathIn, boolean auth) {
		host = "";
		path = pathIn;
		authRequired = auth;
	}//ServerRequest
	
	public ServerRequest() {
		authRequired = false;
	}//ServerRequest
	
	//signed out
	public static final ServerRequest SIGNIN_FB = new ServerRequest("/api/account/login_fb", false);
	public static final ServerRequest SIGNUP = new ServerRequest("/api/account/new", false);
	public static final ServerRequest PSWD_RESET = new ServerRequest("/api/account/reset_password", false);
	public static final ServerRequest GUEST_SEARCH = new ServerRequest("/api/search", false);
	//signed in
	public static final ServerRequest ACCOUNT_GET = new ServerRequest("/api/account/get", true);
	public static final ServerRequest ACCT_UPDATE = new ServerRequest("/api/account/update", true);
	public static final ServerRequest ACCT_UPDATE_FB_INFO = new ServerRequest("/api/account/update_facebook_info", true);
	public static final ServerRequest SIGNOUT = new ServerRequest("/api/account/logout", true);
	public static final ServerRequest AUTH_SEARCH = new ServerRequest("/api/search/authorized", true);
	public static final ServerRequest GOLD_SEARCH_AUTH = new ServerRequest("/api/search/golden", true);
	public static final ServerRequest SAVED_SEARCH_AUTH = new ServerRequest("/api/search/saved", true);
	public static final ServerRequest SHARED_SEARCH_AUTH = new ServerRequest("/api/search/shared", true);
	public static final ServerRequest PURCHASED_SEARCH_AUTH = new ServerRequest("/api/search/purchased", true);
	public static final ServerRequest CHECKIN = new ServerRequest("/api/store/check_in", true);
	public static final ServerRequest DELETE_OFFER = new ServerRequest("/api/offer/delete", true);
	public static final ServerRequest GET_OFFER = new ServerRequest("/api/offer/get", true);
	public static final ServerRequest PURCHASE_OFFER = new ServerRequest("/api/offer/purchase", true);
	public static final ServerRequest REDEEM_OFFER = new ServerRequest("/api/offer/redeem", true);
	public static final ServerRequest SAVE_OFFER = new ServerRequest("/api/offer/save", true);
	public static final ServerRequest SHARE_OFFER = new ServerRequest("/api/offer/share", true);
	public static final ServerRequest RECORD_SOCIAL_SHARING_RESULTS = new ServerRequest("/api/offer/record_social_sharing_results", true);
	public static final ServerRequest INVITE_FRIENDS = new ServerRequest("/api/friend/add", true);
	public static final ServerRequest FRIENDS_ADD_FB = new ServerRequest("/api/friend/add_fb", true);
	public static final ServerRequest DELETE_FRIENDS = new ServerRequest("/api/friend/delete", true);	
	public static final ServerRequest ACCEPT_FRIEND_REQS = new ServerRequest("/api/friend/accept_requests", true);
	public static final ServerRequest DECLINE_FRIEND_REQ = new ServerRequest("/api/friend/decline_request", true);
	public static final ServerRequest FRIEND_REQUESTS_GET = new ServerRequest("/api/friend/get_requests", true);
	public static final ServerRequest FRIEND_INVITES_GET = new ServerRequest("/api/friend/get_invitations", true);
	public static final ServerRequest FILTER_FB_FRIENDS = new ServerRequest("/api/friend/filter_fb_friends", true);
	public static final ServerRequest FILTER_CONTACTS = new ServerRequest("/api/friend/filter_contacts", true);

}//ServerRequest
