package com.eldalia.android.ozshop.other;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does all the JSON parsing for API commands. Data is parsed, and data classes are
 * created, filled, and returned.
 * 
 */
public class OzJsonParser {

	private Context context;
	private String jsonStr;
	// debug_info is only looked at in the first response
	private boolean firstRun = true;

	public OzJsonParser(Context context, final String jsonStr) {
		this.jsonStr = jsonStr;
		this.context = context;
	}

	public OzJsonParser(final String jsonStr) {
		this.jsonStr = jsonStr;
	}

	private static final double METERS_IN_A_MILE = 1609.344;

	private void logSuccess(final String methodName) {
	}

	private void logException(final String methodName, final Exception je) {
	}

	private void parseDebugInfo() {
		// Later calls on the same instance skip this, so debug_info is read only for the first
		// validated response.
		if (firstRun) {
			firstRun = false;
			final String methodName = "parseDebugInfo";
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				responseObj.optJSONObject("debug_info");
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
	}

	/**
	 * Validate the returned json.
	 * 
	 * @param expectedStart
	 *            Any response should be either {} or []. So, '{' for calls
	 *            expecting json objects, or '[' for calls returning json lists
	 * @return true if the json doesn't match the assumptions we're making
	 *         (though we don't know _why_ it doesn't match)
	 */
	private boolean jsonEmptyOrUnexpected(final char expectedStart, final String methodName) {
		// Anything that fails the checks below counts as unexpected, so callers get their empty
		// default and no JSON is parsed.
		boolean jsonEmptyOrUnexpected = true;
		if (jsonStr != null) {
			// Strings shorter than 10 characters are treated as empty, so a bare "{}" or a short
			// error body never reaches the parser.
			if (jsonStr.length() >= 10) {
				// Only the very first character is compared, so leading whitespace before '{' or
				// '[' makes the response count as unexpected.
				if (expectedStart == jsonStr.charAt(0)) {
					jsonEmptyOrUnexpected = false;
					// Runs at most once per parser instance, because parseDebugInfo clears
					// firstRun on its first call.
					parseDebugInfo();
				}
			}
		}
		return jsonEmptyOrUnexpected;
	}

	/**
	 * Expects an "errors" array at the root; if it is missing, the JSONException goes to the
	 * caller's catch, and the caller returns its default.
	 */
	private void apiErrorCheck(final JSONObject responseObj, final String methodName)
			throws JSONException, OzApplication.OzAPIException {
		// assume single root element
		final JSONArray errors = responseObj.getJSONArray("errors");
		// if errors exist, throw an exception, along with the error text(s)
		if (errors.length() > 0) {
			// Descriptions of all errors are concatenated in order, unless code 2 or 31 replaces
			// the whole text built so far.
			String errorDescr = "";
			// Starts true and is cleared only by code 31; a default code leaves it unchanged, so
			// after a 31 only a later code 2 makes this throw again.
			boolean throwException = true;
			for (int i = 0; i < errors.length(); i += 1) {
				final JSONObject jsonOzErr = errors.getJSONObject(i);
				final int error_code = jsonOzErr.getInt("code");
				errorDescr += jsonOzErr.getString("description");
				switch (error_code) {
				case 2: // invalid login
					// Replaces rather than appends, so descriptions gathered from earlier errors
					// are dropped; this and case 31 need the Context constructor.
					errorDescr = context.getString(R.string.invalid_login);
					throwException = true;
					break;
				case 31:
					errorDescr = context.getString(R.string.dup_user_offers);
					// When 31 is the last special code seen, the method returns normally and the
					// caller goes on parsing the rest of the response.
					throwException = false; // only a warning, nothing is thrown
					break;
				default:
					break;
				}
				// Falls back to the error's "name" when fewer than 3 characters have been
				// gathered, for example an empty or one-letter description.
				if (errorDescr.length() < 3) { // nothing extracted, use name
					errorDescr += jsonOzErr.getString("name");
				}
			}
			if (throwException) {
				throw new OzApplication.OzAPIException(errorDescr);
			}
		}
	}

	/**
	 * Parse errors, if any, from the json
	 */
	public void parseJsonErrors() throws OzApplication.OzAPIException {
		final String methodName = "parseJsonErrors";
		// Throws OzAPIException for API errors, while malformed JSON is only passed to
		// logException.
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				//  assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
	}


	/**
	 * Parse out the available trinkets, etc
	 * 
	 * @param tokenUpdate
	 *            various calls return tokens added, this is the field name in
	 *            the json
	 * @param tokenNotify
	 *            various calls return tokens added, this is the field name in
	 *            the json
	 * @return null if json bad/unexpected, TokensEtcResult object otherwise
	 */
	public TokensEtcResult parseTokensEtc(final String tokenUpdate, final String tokenNotify)
			throws OzApplication.OzAPIException {
		TokensEtcResult tokensEtcResult = null;
		final String methodName = "parseTokensEtc";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				apiErrorCheck(responseObj, methodName);
				// The two token fields are read with optInt, so a missing field gives 0, while
				// missing trinket counts make the result null.
				tokensEtcResult = new TokensEtcResult(
						responseObj.getInt("available_trinkets"),
						responseObj.getInt("total_trinkets"),
						responseObj.optInt(tokenUpdate), responseObj.optInt(tokenNotify));
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return tokensEtcResult;
	}

	/**
	 * Parse out the user's name from the json
	 * 
	 * @return null if name cannot be pulled out of json, otherwise first name
	 *         followed by last
	 */
	public String parseNameOfUser() throws OzApplication.OzAPIException {
		String name = null;
		final String methodName = "parseNameOfUser";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				final JSONObject accountObj = responseObj
						.getJSONObject("user_account");

				final String fname = accountObj.getString("fname");
				final String lname = accountObj.getString("lname");
				name = fname + " " + lname;
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return name;
	}

	/**
	 * @return null if can't be parsed/is empty, otherwise zipcode
	 */
	public String parseZipcodeOfUser() throws OzApplication.OzAPIException {
		String zipcode = null;
		final String methodName = "parseZipcodeOfUser";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				final JSONObject accountObj = responseObj
						.getJSONObject("user_account");
				zipcode = accountObj.getString("zipcode");
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return zipcode;
	}

	/**
	 * @return null if can't be parsed/is empty, otherwise birthdate
	 */
	public int[] parseBirthdayOfUser() throws OzApplication.OzAPIException {
		// Holds {birthmonth, birthyear}; any failure returns null, never a partly filled array.
		int[] birthdate = new int[2];
		final String methodName = "parseBirthdayOfUser";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				final JSONObject accountObj = responseObj
						.getJSONObject("user_account");
				birthdate[0] = accountObj.getInt("birthmonth");
				birthdate[1] = accountObj.getInt("birthyear");
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
				birthdate = null;
			}
		} else {
			birthdate = null;
		}
		return birthdate;
	}

	/**
	 * @return null if can't be parsed/is empty, otherwise gender
	 */
	public String parseGenderOfUser() throws OzApplication.OzAPIException {
		String sex = null;
		final String methodName = "parseGenderOfUser";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				final JSONObject accountObj = responseObj
						.getJSONObject("user_account");
				sex = accountObj.getString("sex");
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return sex;
	}

	/**
	 * @return null if can't be parsed/is empty, otherwise marital status
	 */
	public String parseMaritalOfUser() throws OzApplication.OzAPIException {
		String marital = null;
		final String methodName = "parseMaritalOfUser";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				final JSONObject accountObj = responseObj
						.getJSONObject("user_account");
				marital = accountObj.getString("marital_status");
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return marital;
	}
	/**
	 * Parse the user offer id, only....
	 */
	public int parseSaveOffer() throws OzApplication.OzAPIException {
		// 0 is returned both for unexpected JSON and for a missing user_offer_id.
		int user_offer_id = 0;
		final String methodName = "parseSaveOffer";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				user_offer_id = responseObj
						.getInt("user_offer_id");
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return user_offer_id;
	}

	/**
	 * Parse out the available trinkets, etc.
	 * 
	 * @return null if json bad/unexpected, TokensEtcResult object otherwise
	 */
	public TokensEtcResult parseUserTokensEtc() throws OzApplication.OzAPIException {
		TokensEtcResult tokensEtcResult = null;
		final String methodName = "parseUserTokensEtc";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				// Unlike parseUserTokensEtcSocialSharing, the trinket counts here are read from
				// inside user_account, not from the root.
				final JSONObject accountObj = responseObj.getJSONObject("user_account");
				tokensEtcResult = new TokensEtcResult(
						accountObj.getInt("available_trinkets"),
						accountObj.getInt("total_trinkets"), 0);
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return tokensEtcResult;
	}

	/**
	 * Parse out the available trinkets, etc
	 * 
	 * @return null if json bad/unexpected, TokensEtcResult object otherwise
	 */
	public TokensEtcResult parseUserTokensEtcSocialSharing() throws OzApplication.OzAPIException {
		TokensEtcResult tokensEtcResult = null;
		final String methodName = "parseUserTokensEtcSocialSharing";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);

				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);
				// The counts are read from the root object, not from user_account.
				tokensEtcResult = new TokensEtcResult(
						responseObj.getInt("available_trinkets"),
						responseObj.getInt("total_trinkets"), 0);
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return tokensEtcResult;
	}

	/**
	 * Parse out the friend list from the json
	 * 
	 * @return empty list if json bad/unexpected, 0+ items otherwise
	 */
	public ArrayList<Friend> parseFriendList() throws OzApplication.OzAPIException {
		ArrayList<Friend> friends = new ArrayList<Friend>();
		final String methodName = "parseFriendList";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray friendsArray = responseObj.getJSONArray("friends");
				// A bad entry throws into the outer catch, which stops the loop; friends added
				// before it are still returned.
				for (int i = 0; i < friendsArray.length(); i += 1) {
					final JSONObject jsonFriend = friendsArray.getJSONObject(i);

					final int friend_id = jsonFriend.getInt("friend_id");
					final String name = jsonFriend.getString("name");
					final String email = jsonFriend.getString("email_address");
					final Friend friend = new Friend(friend_id, name, email, null);

					friends.add(friend);
				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return friends;
	}

	/**
	 * Parse out the friend requests from the json
	 * 
	 * @return empty list if json bad/unexpected, 0+ items otherwise
	 */
	public ArrayList<FriendRequest> parseFriendRequests() throws OzApplication.OzAPIException {
		ArrayList<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
		final String methodName = "parseFriendRequests";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray friendRequestsArray = responseObj
						.getJSONArray("friend_requests");
				for (int i = 0; i < friendRequestsArray.length(); i += 1) {
					final JSONObject jsonFriendRequest = friendRequestsArray.getJSONObject(i);

					final int friend_id = jsonFriendRequest.getInt("friend_id");
					final String name = jsonFriendRequest.getString("name");

					final String email = jsonFriendRequest.getString("email_address");

					final FriendRequest friendRequest = new FriendRequest(friend_id, name, email);

					friendRequests.add(friendRequest);
				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return friendRequests;
	}

	/**
	 * Parse out the friend invitations from the json
	 * 
	 * @return empty list if json bad/unexpected, 0+ items otherwise
	 */
	public ArrayList<FriendInvite> parseFriendInvites() throws OzApplication.OzAPIException {
		ArrayList<FriendInvite> friendInvites = new ArrayList<FriendInvite>();
		final String methodName = "parseFriendInvites";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray friendInvitesArray = responseObj
						.getJSONArray("friend_invitations");
				for (int i = 0; i < friendInvitesArray.length(); i += 1) {
					final JSONObject jsonFriendInvite = friendInvitesArray.getJSONObject(i);

					final String name = jsonFriendInvite.getString("name");
					final int friend_id = jsonFriendInvite.getInt("friend_id");
					final String email = jsonFriendInvite.getString("email_address");

					FriendInvite friendInvite = new FriendInvite(
							friend_id, name, email);

					friendInvites.add(friendInvite);
				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return friendInvites;
	}


	/**
	 * Parse out the stores from the json
	 * @return empty list if json bad/unexpected, otherwise full list of stores
	 */
	public ArrayList<Store> parseStoresList() throws OzApplication.OzAPIException {
		ArrayList<Store> stores_list = new ArrayList<Store>();
		final String methodName = "parseStoresList";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray storesArray = responseObj.getJSONArray("stores");
				final int numStores = storesArray.length();
				for (int i = 0; i < numStores; i += 1) {
					final JSONObject jsonStore = storesArray.getJSONObject(i);

					final int store_id = jsonStore.getInt("store_id");

					final String storeName = jsonStore.getString("name");

					// The server's distance is used when present; otherwise it is computed from
					// the device's last known location.
					double distance = 0.0;
					try {
						distance = jsonStore.getDouble("distance");
					} catch (JSONException je) {
						logException(methodName, je);

						// no usable distance, compute it from the last known location
						Location currentLoc = LocHelper.getLastKnownLocation(context);
						float[] results = new float[1];
						Location.distanceBetween(
								currentLoc.getLatitude(), currentLoc.getLongitude(),
								jsonStore.getDouble("lat"), jsonStore.getDouble("long"), results);
						// distanceBetween gives metres, so this converts to miles: 8046.72 m /
						// 1609.344 = 5.0 miles.
						distance = results[0] / METERS_IN_A_MILE;
					}

					ArrayList<Integer> offerIDs = new ArrayList<Integer>();
					// A missing or non-integer "offers" entry is not an error; the store keeps
					// whatever ids were read before it.
					try {
						JSONArray jsonOffers = jsonStore.getJSONArray("offers");
						for (int k = 0; k < jsonOffers.length(); k += 1) {
							offerIDs.add(jsonOffers.getInt(k));
						}
					} catch (JSONException je) {
						// stores without offers keep the ids read so far
					}

					// optString gives an empty string rather than failing when the store has no
					// logo.
					String storeLogoURL = jsonStore.optString("logo");

					Store currentStore = new Store(store_id, storeName, storeLogoURL, offerIDs, distance);

					// Sets the same values again after construction, together with numOffers and
					// an empty offerObjs list.
					currentStore.store_id = store_id;
					currentStore.name = storeName;
					currentStore.offers = offerIDs;
					currentStore.numOffers = offerIDs.size();
					currentStore.distance = distance;
					currentStore.offerObjs = new ArrayList<>();

					// All five address fields must be present; a missing one ends the list at this
					// store.
					currentStore.address1 = jsonStore.getString("address1");
					currentStore.address2 = jsonStore.getString("address2");
					currentStore.city = jsonStore.getString("city");
					currentStore.state = jsonStore.getString("state");
					currentStore.zipcode = jsonStore.getString("zipcode");
					currentStore.locLat = jsonStore.getDouble("lat");
					currentStore.locLong = jsonStore.getDouble("long");

					String storeMapURL = context.getString(R.string.store_map_url);
					String storeMapURLCenter = context.getString(R.string.store_map_url_center);

					// Spaces become '+' for the map query, so "12 Main St" is sent as
					// "12+Main+St", and '#', '&' and the like are escaped; this needs the Context
					// constructor.
					String storeMiniMapURL = storeMapURL + currentStore.locLat + ","
							+ currentStore.locLong + storeMapURLCenter
							+ Uri.encode(currentStore.address1.replace(' ', '+'), "+") + '+'
							+ Uri.encode(currentStore.address2.replace(' ', '+'), "+") + '+'
							+ Uri.encode(currentStore.city.replace(' ', '+'), "+") + ',' + Uri.encode(currentStore.state.replace(' ', '+'), "+");
					storeMiniMapURL += "&key=" + context.getString(R.string.google_api_key);
					currentStore.miniMapURL = storeMiniMapURL;

					stores_list.add(currentStore);
				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return stores_list;
	}




	/**
	 * Parse out the offers from the json
	 * @return empty list if json bad/unexpected, otherwise full list of offers
	 */
	public ArrayList<Offer> parseOffersList() throws OzApplication.OzAPIException {
		ArrayList<Offer> offers_list = new ArrayList<Offer>();
		final String methodName = "parseOffersList";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray offersArray = responseObj.getJSONArray("offers");
				// One malformed offer ends the loop, and offers parsed before it are still
				// returned.
				for (int i = 0; i < offersArray.length(); i += 1) {
					final JSONObject jsonOffer = offersArray.getJSONObject(i);

					final int offer_id = jsonOffer.getInt("offer_id");
					final String title = jsonOffer.getString("name");

					final String thumbNailImageURL = jsonOffer.getString("image");

					final String expires = jsonOffer.getString("expires");

					final String details = jsonOffer.getString("details");
					final int price = jsonOffer.getInt("price");

					Offer currentOffer = new Offer(offer_id, title, thumbNailImageURL, expires, details, price);

					// A missing shared_by becomes 0.
					currentOffer.shared_by = jsonOffer.optInt("shared_by");

					try {
						// golden_offer may arrive as a number, where any nonzero value means true,
						// or as a JSON boolean, which is handled in the catch.
						currentOffer.golden_offer = jsonOffer.getInt("golden_offer") != 0;
					} catch (JSONException je) {
						logException(methodName, je);
						currentOffer.golden_offer = jsonOffer.getBoolean("golden_offer");
					}

					currentOffer.trinkets = jsonOffer.getInt("trinkets");

					// The raw barcode string is always kept; the switch then also stores it in the
					// field that matches barcode_type.
					currentOffer.barcode_text = jsonOffer.getString("barcode");
					currentOffer.barcode_type = jsonOffer.getInt("barcode_type");

					switch (Offer.fromInt(currentOffer.barcode_type)) {
					case IMAGE:
						currentOffer.barcodeURL = jsonOffer.getString("barcode");
						break;
					case UPC:
						// UPC and QR values must be whole numbers (twelve-digit UPCs need a long),
						// or the JSONException ends the loop at this offer.
						currentOffer.barcodeUPC = jsonOffer.getLong("barcode");
						break;
					case QR:
						currentOffer.barcodeQR = jsonOffer.getLong("barcode");
						break;
					case HTML:
						currentOffer.barcodeURL = jsonOffer.getString("barcode");
						break;
					default:
						break;
					}

					// A missing user_offer_id becomes 0.
					currentOffer.user_offer_id = jsonOffer.optLong("user_offer_id");

					currentOffer.localStoreObjs = new ArrayList<>();

					currentOffer.fullImageURL = jsonOffer.getString("full_image");
					// gallery_image is required only for golden offers; if it is missing, this
					// offer and the rest of the list are lost.
					if (currentOffer.golden_offer) { // golden offers also carry a gallery image
						currentOffer.galleryImageURL = jsonOffer.getString("gallery_image");
					}

					offers_list.add(currentOffer);

				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return offers_list;
	}

	/**
	 * Parses only the first element of "offers" and returns null if that array is empty or any
	 * required field is missing.
	 */
	public Offer parseOffer() throws OzApplication.OzAPIException {
		Offer currentOffer = null;
		final String methodName = "parseOffer";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray offersArray = responseObj.getJSONArray("offers");
				// An empty "offers" array throws here, so the method returns null.
				final JSONObject jsonOffer = offersArray.getJSONObject(0);

				final int offer_id = jsonOffer.getInt("offer_id");
				final String title = jsonOffer.getString("name");

				final String thumbNailImageURL = jsonOffer.getString("image");

				final String expires = jsonOffer.getString("expires");

				final String details = jsonOffer.getString("details");
				final int price = jsonOffer.getInt("price");

				currentOffer = new Offer(offer_id, title, thumbNailImageURL,
						expires, details, price);

				currentOffer.shared_by = jsonOffer.optInt("shared_by");

				try {
					currentOffer.golden_offer = jsonOffer.getInt("golden_offer") != 0;
				} catch (JSONException je) {
					logException(methodName, je);
					currentOffer.golden_offer = jsonOffer.getBoolean("golden_offer");
				}

				currentOffer.trinkets = jsonOffer.getInt("trinkets");

				currentOffer.barcode_text = jsonOffer.getString("barcode");
				currentOffer.barcode_type = jsonOffer.getInt("barcode_type");

				switch (Offer.fromInt(currentOffer.barcode_type)) {
				case IMAGE:
					currentOffer.barcodeURL = jsonOffer.getString("barcode");
					break;
				case UPC:
					currentOffer.barcodeUPC = jsonOffer.getLong("barcode");
					break;
				case QR:
					currentOffer.barcodeQR = jsonOffer.getLong("barcode");
					break;
				case HTML:
					currentOffer.barcodeURL = jsonOffer.getString("barcode");
					break;
				default:
					break;
				}

				currentOffer.user_offer_id = jsonOffer.optLong("user_offer_id");

				currentOffer.localStoreObjs = new ArrayList<>();

				currentOffer.fullImageURL = jsonOffer.getString("full_image");

				if (currentOffer.golden_offer) {
					// golden offers also carry a gallery image
					currentOffer.galleryImageURL = jsonOffer.getString("gallery_image");
				}
				
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
				// Discards a partly filled offer so callers only ever see a complete one or null.
				currentOffer = null;
			}
		}

		return currentOffer;
	}


	/**
	 * Parse out additional data that arrives at the same time as primary data (i.e.
	 * does not need another call).
	 * 
	 * @return null if additional_data is bad json, otherwise object containing data
	 *         extracted from it (empty list, instead of null, for empty lists)
	 */
	public AdditionalData parseAdditionalData() throws OzApplication.OzAPIException {
		// All four id arrays and both counts are required; if any is missing, the method returns
		// null, not partial data.
		AdditionalData additionalData = null;
		final String methodName = "parseAdditionalData";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONObject addDataObj = responseObj
						.getJSONObject("additional_data");

				// copy each id list out of its json array
				ArrayList<Integer> sharedOfferIDs = new ArrayList<Integer>();
				JSONArray jsonArray = addDataObj.getJSONArray("shared_offers");
				for (int i = 0; i < jsonArray.length(); i += 1) {
					sharedOfferIDs.add(jsonArray.getInt(i));
				}

				ArrayList<Integer> friendRequestIDs = new ArrayList<Integer>();
				jsonArray = addDataObj.getJSONArray("friend_requests");
				for (int i = 0; i < jsonArray.length(); i += 1) {
					friendRequestIDs.add(jsonArray.getInt(i));
				}

				ArrayList<Integer> friendInvitationIDs = new ArrayList<Integer>();
				jsonArray = addDataObj.getJSONArray("friend_invitations");
				for (int i = 0; i < jsonArray.length(); i += 1) {
					friendInvitationIDs.add(jsonArray.getInt(i));
				}

				ArrayList<Integer> goldenOfferIDs = new ArrayList<Integer>();
				jsonArray = addDataObj.getJSONArray("golden_offers");
				for (int i = 0; i < jsonArray.length(); i += 1) {
					goldenOfferIDs.add(jsonArray.getInt(i));
				}

				additionalData = new AdditionalData(addDataObj.getInt("available_trinkets"),

						sharedOfferIDs, friendRequestIDs, friendInvitationIDs,
						addDataObj.getInt("total_friends"), goldenOfferIDs);
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return additionalData;
	}


	/**
	 * Reads a raw Facebook user object, so there is no apiErrorCheck; on failure the result is an
	 * empty string, not null.
	 */
	public String parseFBUser() throws OzApplication.OzAPIException {
		String fbUserName = new String();
		final String methodName = "parseFBUser";

		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				JSONObject fbUserObj = new JSONObject(jsonStr);

				fbUserName = fbUserObj.getString("name");
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}

		return fbUserName;
	}


	/**
	 * Parse out the friends and their names from the facebook response
	 * 
	 * @return the friends' facebook ids; the friends themselves are added to
	 *         facebookFriendList
	 */
	public ArrayList<String> parseFBFriends(final ArrayList<FacebookFriend> facebookFriendList)
			throws OzApplication.OzAPIException {
		ArrayList<String> facebookFriendIDs = new ArrayList<String>();
		final String methodName = "parseFBFriends";
		// Only a JSON object is accepted, so a response whose root is an array returns an empty
		// list.
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				// The response has no "errors" array, so apiErrorCheck is not called here.
				final JSONObject responseObj = new JSONObject(jsonStr);

				JSONArray json_friends = responseObj.getJSONArray("data");

				for (int i = 0; i < json_friends.length(); i += 1) {
					final JSONObject jsonFriend = json_friends.getJSONObject(i);

					// picture.data.url is required; a friend without one ends the loop.
					final JSONObject jsonPic = jsonFriend.getJSONObject("picture");
					final JSONObject jsonPicData = jsonPic.getJSONObject("data");
					final String picURL = jsonPicData.getString("url");

					final String friendID = jsonFriend.getString("id");

					// The id is added before the remaining fields are read, so after a failure the
					// id list can hold one more entry than facebookFriendList.
					facebookFriendIDs.add(friendID);


					String friendCity = "";
					String friendState = "";
					final String friendCountry = "";
					if (jsonFriend.has("location")) {
						final JSONObject jsonLocation = jsonFriend.getJSONObject("location");
						final String locationName = jsonLocation.getString("name");
						// "City, State" is split at the comma, anything else is taken as the city

						if (locationName.contains(",")) {
							friendCity = locationName.substring(0, locationName.indexOf(","));
							friendState = locationName.substring(locationName.indexOf(",") + 1,
									locationName.length()).trim();
						} else {
							friendCity = locationName.substring(0, locationName.length());
						}


					}

					final String friendName = jsonFriend.getString("name");
					// Appends to the caller's list, so friends parsed before a failure stay in it.
					facebookFriendList.add(new FacebookFriend(friendID, friendName, friendCity,
							friendState, friendCountry, picURL));
				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return facebookFriendIDs;
	}

	/**
	 * Parse out the filter_friends json
	 * 
	 * @return list of String Objs, where the first item is the facebook id, second item is
	 *         our id, third is name, OR empty list
	 */
	public ArrayList<String[]> parseFilterFBFriends() throws OzApplication.OzAPIException {
		// Each entry is {facebook id, account_id, name}, in that order.
		ArrayList<String[]> filterFBFriends = new ArrayList<String[]>();
		final String methodName = "parseFilterFBFriends";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				final JSONArray filteredArray = responseObj.getJSONArray("filtered_users");
				for (int i = 0; i < filteredArray.length(); i += 1) {
					final JSONObject filterObj = filteredArray.getJSONObject(i);
					final String fbID = filterObj.getString("id");
					final String ozID = filterObj.getString("account_id");

					final String newFBName = filterObj.getString("name");

					final String[] fbFriend = new String[] { fbID, ozID, newFBName };
					filterFBFriends.add(fbFriend);

				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return filterFBFriends;
	}
	/**
	 * Parse out the filter_friends json for contact friends
	 * 
	 * @return email addresses of the filtered users, OR empty list
	 */
	public ArrayList<String> parseFilterContactFriends() throws OzApplication.OzAPIException {
		ArrayList<String> phoneBookEmailAddresses = new ArrayList<String>();
		final String methodName = "parseFilterContactFriends";
		if (!jsonEmptyOrUnexpected('{', methodName)) {
			try {
				final JSONObject responseObj = new JSONObject(jsonStr);
				// assume single root element and check for errors
				apiErrorCheck(responseObj, methodName);

				// Only email_address is read from each filtered user, and every entry needs one.
				final JSONArray filteredArray = responseObj.getJSONArray("filtered_users");
				for (int i = 0; i < filteredArray.length(); i += 1) {
					final JSONObject filterObj = filteredArray.getJSONObject(i);
					final String accountEmail = filterObj.getString("email_address");

					phoneBookEmailAddresses.add(accountEmail);
				}
				logSuccess(methodName);
			} catch (JSONException je) {
				logException(methodName, je);
			}
		}
		return phoneBookEmailAddresses;
	}


}
