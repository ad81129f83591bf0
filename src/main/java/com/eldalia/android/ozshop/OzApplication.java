/*
 * Keeps the app-wide state of the shopping app for the whole process: sign-in status, stored
 * credentials, cached search results, friend lists, token counts and badge counters. On creation
 * it sets up the HTTP, request and image-cache services and fills the shared exception messages.
 * If usable credentials are stored, it starts background tasks and passes itself as their
 * listener. Each completion callback falls back to JSON cached in the private shared preferences
 * when nothing is in memory yet. Activities read and write this state through the getters and
 * setters, and several setters also persist counts so that badges survive a restart.
 */
package com.eldalia.android.ozshop;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.eldalia.android.ozshop.other.AdditionalData;
import com.eldalia.android.ozshop.other.ConnectionDetector;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.other.Friend;
import com.eldalia.android.ozshop.other.FriendInvite;
import com.eldalia.android.ozshop.other.FriendRequest;
import com.eldalia.android.ozshop.other.HttpRestClient;
import com.eldalia.android.ozshop.other.Offer;
import com.eldalia.android.ozshop.other.OfferSearchResults;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.SearchResultsPagedByOffer;
import com.eldalia.android.ozshop.other.Store;
import com.eldalia.android.ozshop.other.Tokens;
import com.eldalia.android.ozshop.tasks.FriendGetInvitesTask;
import com.eldalia.android.ozshop.tasks.FriendGetRequestsTask;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.GoldSearchTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.PurchasedSearchTask;
import com.eldalia.android.ozshop.tasks.SavedSearchTask;
import com.eldalia.android.ozshop.tasks.SharedSearchTask;
import com.eldalia.android.ozshop.volley.ImageCacheManager;
import com.eldalia.android.ozshop.volley.RequestManager;
import com.testflightapp.lib.TestFlight;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @class OzApplication
 *        Main Application
 */
public class OzApplication extends Application implements OfferStoreSearchTask.OfferStoreSearcher,
		GoldSearchTask.GoldSearcher, SavedSearchTask.SavedSearcher, SharedSearchTask.SharedSearcher,
		PurchasedSearchTask.PurchasedSearcher, GetAccountInfoTask.AcctInfoGetter,
		FriendGetRequestsTask.FriendReqGetter, FriendGetInvitesTask.FriendInvitesGetter {
	// Logging
	public final static String LOG_ID = "";
	/**
	 * Static and mutable, so every reader in the process sees the same value; setServerType is the
	 * only writer of SERVER_TYPE shown here.
	 */
	public static String BUILD_TYPE = "PROD";
	public static String SERVER_TYPE = "PROD";
	public static boolean SIGN_OUT = false;
	
	/**
	 * @brief: Selects whether requests go to the TEST or the PROD servers.
	 * @param isTest - True -> TEST, False -> PROD
	 */
	public void setServerType(boolean isTest) {
		// True selects "TEST" and false selects "PROD"; there is no third value.
		if (isTest) {
			SERVER_TYPE = "TEST";
		} else {
			SERVER_TYPE = "PROD";
		}
	}
	
	/**
	 * Filled once by setOSAppBuildVersion during init; the static getter returns null before that.
	 */
	private static String OSAppBuildVersion;
	// Extras
	public final static String OZ_STATE_EXTRA = "";
	// requestCodes
	public final static int NON_AUTH_RESULT = 1;
	/**
	 * Request codes kept distinct (1 and 2) so a result handler can tell the two flows apart.
	 */
	public final static int AUTH_USER_NON_GUEST_RESULT = 2;
	// SharedPreferences
	public static final String APPLICATION_PREFS = "";
	/**
	 * Preference keys for the stored login; init reads UNAME and PWORD to decide whether the user
	 * is signed in.
	 */
	public static final String UNAME = "uname";
	public static final String PWORD = "pword";
	/**
	 * Holds the raw account-info JSON written by saveAcctInfo, which getAcctInfoComplete parses
	 * into friends and friend requests.
	 */
	public static final String ACCT_INFO = "value_cloud";
	public static final String FBID = "";
	public static final String FBTOKEN = "fb_token";
	public static final String NAME = "name";
	/**
	 * One key per cached result set, shared by saveSearchResults (writer) and the matching
	 * completion callbacks (readers).
	 */
	private final static String NEARBY_SEARCH = "nearby_search";
	private final static String GOLD_SEARCH = "gold_search";
	private final static String SAVED_SEARCH = "saved_search";
	private final static String SHARED_SEARCH = "shared_search";
	private final static String PURCHASED_SEARCH = "purchased_search";
	
	/**
	 * Persisted counts, so the badge numbers are available after a restart before any list has
	 * been fetched again.
	 */
	private final static String NUM_USER_FRIENDS = "num_user_friends";
	private final static String NUM_FRIEND_REQ = "num_friend_reqs";
	private final static String NUM_SHARED_OFFERS = "num_shared_offers";
	private final static String NUM_FRIEND_INVITES = "num_friend_invites";
	
	/**
	 * Passed to TestFlight.takeOff in onCreate.
	 */
	private static final String testFlightToken = "";
	
	// Key used to obscure the stored password
	private static final char[] randomNumbers = {};
	
	/**
	 * Set through setNameOfUser and written to preferences by setAuthorizedUser; if that setter
	 * was never called, null is stored.
	 */
	private String NameOfUser;
	// ImageCacheManager Settings
	private static ImageCacheManager.CacheType CACHE_TYPE = ImageCacheManager.CacheType.MEMORY;
	// 1/8th of available application memory
	private static int MEMORY_IMAGECACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8;
	/**
	 * Together with CACHE_TYPE and MEMORY_IMAGECACHE_SIZE, these are the arguments init passes to
	 * createImageCache.
	 */
	private static Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.PNG;
	private static int IMAGE_QUALITY = 100;
	
	// Facebook Tracking
	public FaceBookActions fbActions;
	
	/**
	 * Built in init on both the signed-in and signed-out branch, so it is non-null once onCreate
	 * has run; setTokens depends on this.
	 */
	private Tokens tokens;
	
	// Limit data processed entire the app
	public final static Integer RETURNED_STORES_LIMIT = 10;
	/**
	 * The fallback loaders pass these limits plus one as the third results constructor argument;
	 * for example 20 becomes 21 and 10 becomes 11.
	 */
	public final static Integer VALUE_CLOUD_OFFERS_LIMIT = 20;
	public final static Integer GOLD_STORE_OFFERS_LIMIT = 20;
	
	/**
	 * corresponds to a Context
	 */
	public Context OZ_APP = this;
	
	/**
	 * Hold whatever store and offer were last given to their setters; nothing in this class clears
	 * them.
	 */
	private Store currentStore;
	private Offer currentOffer;
	
	protected Dialog mSplashDialog;
	
	// Search results
	private OfferSearchResults nearbySearchResults;
	/**
	 * A null field means "not loaded": isLoaded tests exactly that. The fallback callbacks assign
	 * empty result objects, which then count as loaded.
	 */
	private OfferSearchResults keywordSearchResults;
	private SearchResultsPagedByOffer savedSearchResults;
	private SearchResultsPagedByOffer sharedSearchResults;
	private SearchResultsPagedByOffer purchasedGoldSearchResults;
	private SearchResultsPagedByOffer goldAvailableSearchResults;
	// user friends
	private ArrayList<Friend> friends;
	/**
	 * Same null-means-unloaded rule as the search results; getNumFriendReqs and
	 * getNumFriendInvites fall back to persisted counts while these are null.
	 */
	private ArrayList<FriendRequest> friendRequests;
	private ArrayList<FriendInvite> friendInvites;
	
	/**
	 * Constructed during field initialisation with this as its context, before onCreate runs.
	 */
	private ConnectionDetector ConnectDetector = new ConnectionDetector(this);
	
	private InternetState internetStatus = InternetState.UNKNOWN;
	/**
	 * Starts true but is always overwritten by init according to the stored credentials.
	 */
	private boolean signedIn = true;
	private boolean DefaultLocationSet = false;
	private String query;
	private String place;
	private int nearbyTabSelection = 0;
	private boolean InProcessAdditionalData = false;
	/**
	 * Raised by processAddtionalData for each unseen friend request or shared offer, and reset
	 * from persisted counts by init and getAcctInfoComplete.
	 */
	private int FriendRequestBadgeCount = 0;
	private int SharedOfferBadgeCount = 0;
	private boolean FirstTimeInFriends = true;
	
	/**
	 * Set together with the token through setFBUser; both stay at their defaults until then.
	 */
	GraphUser userFB = null;
	String userFBToken = "";
	// error string
	String errorString = null;

	/**
	 * Enum storing the internet state
	 */
	public enum InternetState {
		CONNECTED, ERROR, UNKNOWN
	};
	
	/**
	 * Sets the error string
	 * 
	 * @param errString
	 */
	public void setErrorString(String errString) {
		errorString = errString;
	}
	
	/**
	 * @return Get the error string
	 */
	public String getErrorString() {
		return errorString;
	}
	
	@Override
	public void onCreate() {
		// TestFlight is started before init so that it is running before the services are set up
		// and the tasks are launched.
		super.onCreate();
		TestFlight.takeOff(this, testFlightToken);
		init(getApplicationContext());
	}
	
	/**
	 * Initializes the application constants and services
	 * 
	 * @param applicationContext
	 *            The application context
	 */
	private void init(Context applicationContext) {
		
		// Runs first, so the version string is ready before any request is built.
		this.setOSAppBuildVersion();
		
		// The shared exception instances and the connection message need string resources, so they
		// can only be filled once a Context exists; OzConnException prefixes its message with
		// connProblemMsg.
		OzAPIException.NOT_LOGGED_IN = new OzAPIException(getString(R.string.user_not_logged));
		OzAPIException.BAD_LOGIN = new OzAPIException(getString(R.string.login_incorrect));
		OzAPIException.INTERNAL_SERVER_ERROR = new OzAPIException(
												getString(R.string.internal_server_error));
		OzAPIException.connProblemMsg = getString(R.string.connection_problem);
		

		setDefaultLocationSet(false);
		
		// Both clients are initialised before loadNearbyAndUser below starts any task that might
		// use them.
		RequestManager.init(this);
		HttpRestClient.init(this);
		createImageCache(MEMORY_IMAGECACHE_SIZE, IMAGE_FORMAT, IMAGE_QUALITY, CACHE_TYPE);
		
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		String un = pref.getString(UNAME, "");
		// The default "{}" is not a JSON array, so decode's catch returns "" when no password is
		// stored, and the length check below then fails.
		String psd = pref.getString(PWORD, "{}");
		psd = decode(psd);
		
		{
			// Needs a non-empty user name and a decoded password of at least six characters; for
			// example "abc123" (6) passes, while "abcde" (5) takes the else branch and wipes the
			// preferences.
			if (un.length() > 0 && psd.length() > 5) {
				signedIn = true;
				// Tokens is built before the tasks are launched.
				this.tokens = new Tokens(applicationContext);
				loadNearbyAndUser(un, psd);
				// The friend-request list is still null at this point, so both badges come from
				// the counts persisted in preferences.
				setFriendRequestBadgeCount(getNumFriendReqs());
				setSharedOfferBadgeCount(getNumSharedOffers());
			} else {
				signedIn = false;
				// Clears the entire preferences file, not only the login, so cached results and
				// counts are lost too.
				clearAuthorizedUser();
				this.tokens = new Tokens(applicationContext);
			}
		}
	}
	
	// Saves the Android version, the apk version and the build date
	public void setOSAppBuildVersion() {
		// Builds a string from the OS release, the APK version name and the timestamp of the
		// classes.dex entry inside the installed APK.
		String OSVersion = Build.VERSION.RELEASE;
		String APPBuildVersion = "", APPBuildDate = "";
		
		try {
			ApplicationInfo ai = getPackageManager()
								.getApplicationInfo(getPackageName(), 0);
			// The build date is taken from the zip entry time of classes.dex in the APK at
			// sourceDir; any exception leaves the date blank and is silently ignored.
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			zf.close();
			APPBuildDate = new SimpleDateFormat("", Locale.US).format(new Date(time));
		} catch (Exception e) {
		}
		
		{
			try {
				// A missing package only prints the stack trace and leaves the version name blank;
				// the string is still built.
				PackageInfo info = getPackageManager().getPackageInfo(
				getPackageName(), 0);
				APPBuildVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Concatenates the OS release, a closing parenthesis, a slash, the version name and then
		// the build date in parentheses.
		OSAppBuildVersion = ("" + OSVersion + ")" + "/" + APPBuildVersion + " ("
		+ APPBuildDate + ")");
	}
	
	public static String getOSAppBuildVersion() {
		return OSAppBuildVersion;
	}
	
	/**
	 * Returns OZ_APP, which is this application object.
	 */
	public Context getOSApp() {
		return OZ_APP;
	}
	
	private void createImageCache(int cacheSize, Bitmap.CompressFormat compressFormat, int quality,
									ImageCacheManager.CacheType cacheType) {
		// The cache is set up with the package code path along with the size, format, quality and
		// type chosen in the static settings.
		ImageCacheManager.getInstance().init(this, this.getPackageCodePath(), cacheSize,
												compressFormat, quality, cacheType);
	}
	
	public boolean connectedToInternet() {
		return ConnectDetector.isConnectedToInternet();
	}
	
	// Starts the nearby search and the loading of the user's data
	public void loadNearbyAndUser(String un, String psd) {
		// Starts five tasks without waiting for any of them, passing this as the listener each
		// task's interface expects. Only the nearby search receives the credentials. The shared
		// search is not started here; getAcctInfoComplete starts it.
		new OfferStoreSearchTask(this, getApplicationContext(), OfferStoreSearchTask.SearchType.NEARBY,
				un, psd).execute();
		new GetAccountInfoTask(this, getApplicationContext()).execute();
		new SavedSearchTask(this, getApplicationContext()).execute();
		new PurchasedSearchTask(this, getApplicationContext()).execute();
		new GoldSearchTask(this, getApplicationContext()).execute();
	}
	
	/*
	 * Stores search results in the shared preferences
	 */
	public void saveSearchResults(OzState state, String result) {
		// Only the five cached result states have keys; any other state, including SEARCH, returns
		// without writing anything.
		String id = null;
		switch (state) {
		case NEARBY:
			id = NEARBY_SEARCH;
			break;
		case GOLD_STORE:
			id = GOLD_SEARCH;
			break;
		case SAVED:
			id = SAVED_SEARCH;
			break;
		case SHARED:
			id = SHARED_SEARCH;
			break;
		case PURCHASED:
			id = PURCHASED_SEARCH;
			break;
		default:
			return; // illegal state
		}
		
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(id, result);
		// commit writes synchronously, so a completion callback reading the key afterwards sees
		// the new value.
		editor.commit();
	}
	
	/*
	 * Saves the account information
	 */
	public void saveAcctInfo(String result) {
		// The string is stored unparsed; getAcctInfoComplete parses it later.
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(ACCT_INFO, result);
		editor.commit();
	}
	
	/*
	 * sets the facebook user
	 */
	public void setFBUser(GraphUser user, String token) {
		this.userFB = user;
		this.userFBToken = token;
	}
	
	/*
	 * returns the Facebook user
	 */
	public GraphUser getFBUser() {
		return this.userFB;
	}
	
	/*
	 * returns the Facebook User Token
	 */
	public String getFBUserToken() {
		return this.userFBToken;
	}
	
	/**
	 * The result argument is ignored. If either friends or friend requests are missing, both are
	 * rebuilt from the cached account JSON. A missing cache or a parse failure leaves both as
	 * empty lists, which still count as loaded.
	 */
	@Override
	public void getAcctInfoComplete(String result) {
		// If friends are not loaded, load them from sharedPreferences
		
		if (!isLoaded(OzState.FRIENDS) || !isLoaded(OzState.FRIEND_REQUESTS)) {
			// Get Friend List from Shared Preferences
			friends = new ArrayList<Friend>();
			// Both lists are replaced even when one of them was already loaded.
			friendRequests = new ArrayList<FriendRequest>();
			
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			String str = pref.getString(ACCT_INFO, null);
			
			if (str != null) {
				try {
					OzJsonParser parser = new OzJsonParser(str);
					friends = parser.parseFriendList();
					friendRequests = parser.parseFriendRequests();
				} catch (OzAPIException e) {
				}
			}
		}
		// Starts the shared search only after account info has arrived, on every call, whether or
		// not the cache was used.
		new SharedSearchTask(this, getApplicationContext()).execute();
		
		setFriendRequestBadgeCount(getNumFriendReqs());
		setSharedOfferBadgeCount(getNumSharedOffers());
	}
	
	@Override
	public void savedSearchComplete(String str) {
		// The argument is ignored. An empty placeholder is assigned first, so SAVED counts as
		// loaded even when there is no cache or the parse fails. The toast appears only after a
		// successful parse.
		if (!isLoaded(OzState.SAVED)) {
			savedSearchResults = new SearchResultsPagedByOffer();
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			String res = pref.getString(SAVED_SEARCH, null);
			
			if (res != null) {
				try {
					OzJsonParser parser = new OzJsonParser(this, res);
					ArrayList<Offer> offers = parser.parseOffersList();
					ArrayList<Store> stores = parser.parseStoresList();
					// setSearchResults replaces the placeholder, using a limit of 20 + 1 = 21.
					setSearchResults(OzState.SAVED,
										new SearchResultsPagedByOffer(offers, stores,
												VALUE_CLOUD_OFFERS_LIMIT + 1));
					Toast.makeText(this, R.string.saved_offers_loaded, Toast.LENGTH_LONG).show();
				} catch (OzAPIException e) {
				}
			}
		}
	}
	
	@Override
	public void sharedSearchComplete(String str) {
		// Same fallback as the saved search, except that setSearchResults for SHARED also persists
		// the offer count used for the shared-offer badge.
		if (!isLoaded(OzState.SHARED)) {
			sharedSearchResults = new SearchResultsPagedByOffer();
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			String res = pref.getString(SHARED_SEARCH, null);
			
			if (res != null) {
				try {
					OzJsonParser parser = new OzJsonParser(this, res);
					ArrayList<Offer> offers = parser.parseOffersList();
					ArrayList<Store> stores = parser.parseStoresList();
					setSearchResults(OzState.SHARED,
										new SearchResultsPagedByOffer(offers, stores,
																VALUE_CLOUD_OFFERS_LIMIT + 1));
				} catch (OzAPIException e) {
				}
			}
		}
	}
	
	@Override
	public void purchasedSearchComplete(String str) {
		// Same fallback pattern for purchased offers, with a limit of 20 + 1 = 21 and no toast.
		if (!isLoaded(OzState.PURCHASED)) {
			purchasedGoldSearchResults = new SearchResultsPagedByOffer();
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			String res = pref.getString(PURCHASED_SEARCH, null);
			
			if (res != null) {
				try {
					OzJsonParser parser = new OzJsonParser(this, res);
					ArrayList<Offer> offers = parser.parseOffersList();
					ArrayList<Store> stores = parser.parseStoresList();
					setSearchResults(OzState.PURCHASED,
										new SearchResultsPagedByOffer(offers, stores,
												VALUE_CLOUD_OFFERS_LIMIT + 1));
				} catch (OzAPIException e) {
				}
			}
		}
	}
	
	/**
	 * @brief Called when offerStoreSearchTask completes. Falls back to the
	 *        locally saved nearby results if none are loaded
	 */
	@Override
	public void offerStoreSearchTaskComplete(String key) {
		// Unlike the paged callbacks, this assigns the field directly instead of calling
		// setSearchResults, using a store limit of 10 + 1 = 11.
		if (!isLoaded(OzState.NEARBY)) {
			nearbySearchResults = new OfferSearchResults();
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			String res = pref.getString(NEARBY_SEARCH, null);
			
			if (res != null) {
				try {
					OzJsonParser parser = new OzJsonParser(this, res);
					ArrayList<Offer> offers = parser.parseOffersList();
					ArrayList<Store> stores = parser.parseStoresList();
					nearbySearchResults = new OfferSearchResults(offers, stores,
							RETURNED_STORES_LIMIT + 1);
				} catch (OzAPIException e) {
				}
			}
		}
	}
	
	@Override
	public void goldSearchComplete(String str) {
		// Also assigns directly, with GOLD_STORE_OFFERS_LIMIT + 1 = 21.
		if (!isLoaded(OzState.GOLD_STORE)) {
			goldAvailableSearchResults = new SearchResultsPagedByOffer();
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			String res = pref.getString(GOLD_SEARCH, null);
			
			if (res != null) {
				try {
					OzJsonParser parser = new OzJsonParser(this, res);
					ArrayList<Offer> offers = parser.parseOffersList();
					ArrayList<Store> stores = parser.parseStoresList();
					goldAvailableSearchResults = new SearchResultsPagedByOffer(offers, stores,
							GOLD_STORE_OFFERS_LIMIT + 1);
				} catch (OzAPIException e) {
				}
			}
		}
	}
	
	private int min(int a, int b) {
		if (a < b) {
			return a;
		} else {
			return b;
		}
	}
	
	// Given plaintext string returns JSON encode encrypted string
	public String encode(String s) {
		// The characters are XOR-ed and each resulting code is stored as a JSON integer, so the
		// stored value is JSON array text with one number per character.
		JSONArray jarr = new JSONArray();
		char[] sAsChar = s.toCharArray();
		sAsChar = encrypt2(sAsChar);
		for (int i = 0; i < sAsChar.length; i++)
			jarr.put((int) sAsChar[i]);
		
		return jarr.toString();
	}
	
	// Given JSON encoded encrypted string returns plaintext string
	public String decode(String s) {
		try {
			// Input that is not a JSON array, or whose elements are not ints, ends in the catch
			// and yields "".
			JSONArray jarr = new JSONArray(s);
			char[] sAsChar = new char[jarr.length()];
			for (int i = 0; i < jarr.length(); i++)
				sAsChar[i] = (char) jarr.getInt(i);
			// Applying the same XOR a second time restores the original characters, so encode and
			// decode share encrypt2.
			sAsChar = encrypt2(sAsChar);
			return new String(sAsChar);
		} catch (JSONException e) {
			return "";
		}
	}
	
	// XORs the chars with the randomNumbers key
	private char[] encrypt2(char[] array) {
		// Positions at or beyond the key's length pass through unchanged. The array is changed in
		// place and returned.
		for (int i = 0; i < min(array.length, randomNumbers.length); i++) {
			array[i] = (char) (array[i] ^ randomNumbers[i]);
		}
		return array;
	}
	
	/**
	 * Save user login credentials
	 * 
	 * @param fbToken
	 */
	public void setAuthorizedUser(String un, String pw, String fbID, String fbToken) {
		// Writes the name, user name, encoded password and Facebook fields in one commit. Other
		// keys are left as they are. NameOfUser must be set first, or null is stored.
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(NAME, NameOfUser);
		editor.putString(UNAME, un);
		editor.putString(PWORD, encode(pw));
		editor.putString(FBID, fbID);
		editor.putString(FBTOKEN, fbToken);
		editor.commit();
		
		signedIn = true;
		
	}
	
	/**
	 * Clear shared prefs
	 */
	public void clearAuthorizedUser() {
		// Clears the HTTP client's credentials and every preference key. It does not reset
		// signedIn or any in-memory list or result.
		HttpRestClient.clearCredentials();
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The tab background is blue for VALUE_CLOUD, gold for GOLD_STORE and orange for every other
	 * state; text is a string resource id.
	 */
	public View createTabView(final Context context, final OzState tab, final int text) {
		// Inflated with a null root, so the caller attaches the returned view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_background, null);
		int back = R.drawable.tab_orange_background;
		
		switch (tab) {
		case VALUE_CLOUD:
			back = R.drawable.tab_blue_background;
			break;
		case GOLD_STORE:
			back = R.drawable.tab_gold_background;
			break;
		default:
			break;
		}
		
		view.setBackgroundResource(back);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(context.getString(text));
		return view;
	}
	
	public void setDefaultLocationSet(boolean flag) {
		DefaultLocationSet = flag;
	}
	
	public boolean getDefaultLocationSet() {
		return DefaultLocationSet;
	}
	
	/**
	 * Joined with a single space, for example "Ann" and "Lee" give "Ann Lee".
	 */
	public void setNameOfUser(String first_name, String last_name) {
		this.NameOfUser = first_name + " " + last_name;
	}
	
	public void setCurrentStore(Store store) {
		this.currentStore = store;
	}
	
	public Store getCurrentStore() {
		return currentStore;
	}
	
	public void setCurrentOffer(Offer offer) {
		this.currentOffer = offer;
	}
	
	public Offer getCurrentOffer() {
		return currentOffer;
	}
	
	public void setNearbyTabSelection(int tab) {
		nearbyTabSelection = tab;
	}
	
	public int getNearbyTabSelection() {
		return nearbyTabSelection;
	}
	
	/**
	 * Only the four paged states are stored. SHARED also persists the offer count, so results must
	 * be non-null for SHARED. Other states are ignored.
	 */
	public void setSearchResults(OzState state, SearchResultsPagedByOffer results) {
		switch (state) {
		case GOLD_STORE:
			goldAvailableSearchResults = results;
			break;
		case PURCHASED:
			purchasedGoldSearchResults = results;
			break;
		case SAVED:
			savedSearchResults = results;
			break;
		case SHARED:
			
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(NUM_SHARED_OFFERS, results.getOffers().size());
			editor.commit();
			
			sharedSearchResults = results;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only NEARBY and SEARCH use this result type; any other state is silently ignored.
	 */
	public void setSearchResults(OzState state, OfferSearchResults results) {
		switch (state) {
		case NEARBY:
			nearbySearchResults = results;
			break;
		case SEARCH:
			keywordSearchResults = results;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null both for states this type does not cover and for results not yet loaded.
	 */
	public SearchResultsPagedByOffer getSearchResultsPagedByOffer(OzState state) {
		SearchResultsPagedByOffer value = null;
		switch (state) {
		case GOLD_STORE:
			value = goldAvailableSearchResults;
			break;
		case PURCHASED:
			value = purchasedGoldSearchResults;
			break;
		case SAVED:
			value = savedSearchResults;
			break;
		case SHARED:
			value = sharedSearchResults;
			break;
		default:
			break;
		}
		return value;
	}
	
	public OfferSearchResults getSearchResults(OzState state) {
		OfferSearchResults value = null;
		switch (state) {
		case NEARBY:
			value = nearbySearchResults;
			break;
		case SEARCH:
			value = keywordSearchResults;
			break;
		default:
			break;
		}
		return value;
	}
	
	/**
	 * Callers should check isLoaded first, because the results for the state are dereferenced
	 * without a null check. States without results return false.
	 */
	public boolean isEndOfData(final OzState state) {
		boolean value = false;
		switch (state) {
		case GOLD_STORE:
		case SAVED:
		case SHARED:
		case PURCHASED:
			value = getSearchResultsPagedByOffer(state).isEndOfData();
			break;
		case NEARBY:
		case SEARCH:
			value = getSearchResults(state).isEndOfData();
			break;
		default:
			return false;
		}
		
		return value;
	}
	
	/**
	 * @param state
	 * @return True if everything that is in the state is fully loaded
	 */
	public boolean isLoaded(final OzState state) {
		// Only tests for null, so an empty placeholder or an empty list counts as loaded.
		// VALUE_CLOUD needs saved, shared and purchased all present; the gold store is not part of
		// it.
		boolean value = false;
		
		switch (state) {
		case NEARBY:
			value = nearbySearchResults != null;
			break;
		case GOLD_STORE:
			value = goldAvailableSearchResults != null;
			break;
		case PURCHASED:
			value = purchasedGoldSearchResults != null;
			break;
		case SAVED:
			value = savedSearchResults != null;
			break;
		case SHARED:
			value = sharedSearchResults != null;
			break;
		case FRIENDS:
			value = friends != null;
			break;
		case FRIEND_REQUESTS:
			value = friendRequests != null;
			break;
		case FRIEND_INVITES:
			value = friendInvites != null;
			break;
		case SEARCH:
			value = keywordSearchResults != null;
			break;
		case VALUE_CLOUD:
			value = savedSearchResults != null && sharedSearchResults != null
					&& purchasedGoldSearchResults != null;
			break;
		default:
			return false;
		}
		
		return value;
	}
	
	/**
	 * Depends on tokens having been created in init.
	 */
	public void setTokens(int available, int lifetime) {
		tokens.put(available, lifetime);
	}
	
	public Tokens getTokens() {
		return tokens;
	}
	
	public void setInternetStatus(InternetState s) {
		this.internetStatus = s;
	}
	
	public InternetState getInternetStatus() {
		return internetStatus;
	}
	
	public void setSignInState(boolean status) {
		this.signedIn = status;
	}
	
	public boolean isSignedIn() {
		return signedIn;
	}
	
	/**
	 * Unlike setSavedNumFriends, this does not persist the friend count.
	 */
	public void setFriends(ArrayList<Friend> frnds) {
		this.friends = frnds;
	}
	
	public ArrayList<Friend> getFriends() {
		return this.friends;
	}
	
	/**
	 * Persists the list size before storing the list, so a null list throws before anything
	 * changes.
	 */
	public void setFriendRequests(ArrayList<FriendRequest> frnds) {
		// Set Number of Friend Requests
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(NUM_FRIEND_REQ, frnds.size());
		editor.commit();
		
		this.friendRequests = frnds;
	}
	
	public void setFriendInvites(ArrayList<FriendInvite> frnds) {
		// Set Number of Friend Invites
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(NUM_FRIEND_INVITES, frnds.size());
		editor.commit();
		
		this.friendInvites = frnds;
	}
	
	public ArrayList<FriendRequest> getFriendRequests() {
		return this.friendRequests;
	}
	
	/**
	 * Uses the in-memory list when loaded, otherwise the persisted count, and 0 if neither exists.
	 */
	public int getNumFriendReqs() {
		if (this.friendRequests != null)
			return this.friendRequests.size();
		else {
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			return pref.getInt(NUM_FRIEND_REQ, 0);
		}
	}
	
	public ArrayList<FriendInvite> getFriendInvites() {
		return this.friendInvites;
	}
	
	public int getNumFriendInvites() {
		if (this.friendInvites != null)
			return this.friendInvites.size();
		else {
			SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
			return pref.getInt(NUM_FRIEND_INVITES, 0);
		}
	}
	
	/**
	 * Always read from preferences; the count changes only through setSearchResults with SHARED.
	 */
	public int getNumSharedOffers() {
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		return pref.getInt(NUM_SHARED_OFFERS, 0);
	}
	
	/**
	 * Persists the count and also stores the list in memory.
	 */
	public void setSavedNumFriends(ArrayList<Friend> frnds) {
		// Set # of user Friends
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(NUM_USER_FRIENDS, frnds.size());
		editor.commit();
		
		this.friends = frnds;
	}
	
	public int getSavedNumFriends() {
		SharedPreferences pref = getSharedPreferences(APPLICATION_PREFS, MODE_PRIVATE);
		return pref.getInt(NUM_USER_FRIENDS, 0);
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public String getQuery() {
		return this.query;
	}
	
	public void setPlace(String place) {
		this.place = place;
	}
	
	public String getPlace() {
		return this.place;
	}
	
	/**
	 * Joins address lines from index 0 until the first null line with ", ". For example, "1 Main
	 * St", "Springfield" and then null give "1 Main St, Springfield". A null address gives "".
	 */
	public String getAddressStr(Address address) {
		String addrStr = new String();
		if (address != null) {
			addrStr += address.getAddressLine(0);
			for (int i = 1; address.getAddressLine(i) != null; i++)
				addrStr += ", " + address.getAddressLine(i);
		}
		return addrStr;
	}
	
	/**
	 * The message is the connection-problem text set in init followed by msg.
	 */
	public static class OzConnException extends OzAPIException {
		private static final long serialVersionUID = 4866139400763623322L;
		
		public OzConnException(String msg) {
			super(connProblemMsg + msg);
		}
	}
	
	public static class OzAPIException extends Exception {
		private static final long serialVersionUID = -6825353251253556416L;
		static protected String connProblemMsg;
		/**
		 * Shared instances created in init from string resources; they are null until then.
		 */
		public static OzAPIException NOT_LOGGED_IN, INTERNAL_SERVER_ERROR, BAD_LOGIN;
		
		public OzAPIException() {
		}
		
		public OzAPIException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Used both as screen and tab identifiers and as keys that choose which cached data set is
	 * meant.
	 */
	public enum OzState {
		HOME, SIGNUP, VALUE_CLOUD, NEARBY, GOLD_STORE, SEARCH, SAVED, SHARED, PURCHASED, FRIENDS, FRIEND_REQUESTS, FRIEND_INVITES, FRIENDS_ADD, SETTINGS, ABOUT;
	}
	
	// True when processing Additional data i.e. friend updates
	public boolean getInProcessAdditionalData() {
		return InProcessAdditionalData;
	}
	
	/**
	 * processAddtionalData sets this to true when it starts a fetch; this setter is the only other
	 * way it changes.
	 */
	public void setInProcessAdditionalData(boolean value) {
		InProcessAdditionalData = value;
	}
	
	public int getFriendRequestBadgeCount() {
		return FriendRequestBadgeCount;
	}
	
	/**
	 * Overwritten from persisted counts in init and getAcctInfoComplete, and raised by
	 * processAddtionalData.
	 */
	public void setFriendRequestBadgeCount(int value) {
		FriendRequestBadgeCount = value;
	}
	
	public int getSharedOfferBadgeCount() {
		return SharedOfferBadgeCount;
	}
	
	public void setSharedOfferBadgeCount(int value) {
		SharedOfferBadgeCount = value;
	}
	
	// Process additional data in the AdditionalData object
	public void processAddtionalData(AdditionalData additionalData) {
		// Various booleans to determine if call needs to be made
		boolean callForFriendRequests = false;
		// For each loaded category, every positive incoming id is compared with the ids already in
		// memory. Each unmatched friend request or shared offer adds one to its badge; invites set
		// only the flag. For example, with old requests {4, 7} and incoming {7, 9, 0}, 7 matches,
		// 0 is skipped, and 9 raises the badge by one and triggers a fetch. At most one task
		// starts per category.
		boolean callForFriendInvites = false;
		boolean callForSharedOffers = false;
		int i, j, addFriendReqID, addFriendInviteID, addOfferID;
		boolean match;
		ArrayList<FriendRequest> oldFriendRequests;
		ArrayList<FriendInvite> oldFriendInvites;
		ArrayList<Offer> oldSharedOffers;
		
		// Check Friend Requests
		if (isLoaded(OzState.FRIEND_REQUESTS)) {
			oldFriendRequests = getFriendRequests();
			if (additionalData.friend_requests.size() > 0) {
				for (i = 0; i < additionalData.friend_requests.size(); i++) {
					addFriendReqID = additionalData.friend_requests.get(i).intValue();
					if (addFriendReqID > 0) {
						match = false;
						// Stops at the first match, so each incoming id costs at most one pass
						// over the old list.
						for (j = 0; j < oldFriendRequests.size() && !match; j++) {
							if (addFriendReqID == oldFriendRequests.get(j).friend_request_id)
								match = true;
						}
						if (!match) {
							// Need to make call for friend requests
							callForFriendRequests = true;
							FriendRequestBadgeCount++;

						}
					}
				}
			}
		}
		
		// Check Friend Invites
		if (isLoaded(OzState.FRIEND_INVITES)) {
			oldFriendInvites = getFriendInvites();
			if (additionalData.friend_invitations.size() > 0) {
				for (i = 0; i < additionalData.friend_invitations.size(); i++) {
					addFriendInviteID = additionalData.friend_invitations.get(i).intValue();
					if (addFriendInviteID > 0) {
						match = false;
						for (j = 0; j < oldFriendInvites.size() && !match; j++) {
							if (addFriendInviteID == oldFriendInvites.get(j).friend_invite_id)
								match = true;
						}
						if (!match) {
							// Need to make call for friend invites
							callForFriendInvites = true;
						}
					}
				}
			}
		}
		
		// Check Shared Offers
		if (isLoaded(OzState.SHARED)) {
			// Read directly from the field, since isLoaded has just confirmed it is non-null.
			oldSharedOffers = sharedSearchResults.getOffers();
			if (additionalData.shared_offers.size() > 0) {
				for (i = 0; i < additionalData.shared_offers.size(); i++) {
					addOfferID = additionalData.shared_offers.get(i).intValue();
					if (addOfferID > 0) {
						// Check to find match
						match = false;
						for (j = 0; j < oldSharedOffers.size() && !match; j++) {
							if (addOfferID == oldSharedOffers.get(j).offer_id)
								match = true;
						}
						if (!match) {
							// Need to make call for getting new Shared offers
							callForSharedOffers = true;
							SharedOfferBadgeCount++;
						}
					}
				}
			}
		}
		
		// FINALLY MAKE THE CALLS
		if (callForFriendRequests) {
			// Sets the flag before the task starts; nothing in this class sets it back to false.
			this.setInProcessAdditionalData(true);
			new FriendGetRequestsTask(this, getApplicationContext()).execute();
		}
		
		if (callForFriendInvites) {
			// Writes the field directly, which has the same effect as the setter used for the
			// other two calls.
			this.InProcessAdditionalData = true;
			new FriendGetInvitesTask(this, getApplicationContext()).execute();
		}
		
		if (callForSharedOffers) {
			this.setInProcessAdditionalData(true);
			new SharedSearchTask(this, getApplicationContext()).execute();
		}
		
	}
	
	// getFriendReqComplete
	@Override
	public void getFriendReqComplete(String error) {
		// Only messages longer than three characters are shown; null or shorter strings are
		// ignored.
		if (error != null && error.length() > 3) {
			// The application has no window to show a dialog in, so the error is a toast.
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void getFriendInvitesComplete(String error) {
		
		
		// Show error
		if (error != null && error.length() > 3) {
			// Same threshold as for friend requests: more than three characters.
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	
	
	// First time in Friends
	public void setFirstTimeInFriends(boolean flag) {
		// Starts as true, so it stays true until a caller clears it.
		this.FirstTimeInFriends = flag;
	}
	
	// Return First time in Friends
	public boolean getFirstTimeInFriends() {
		return this.FirstTimeInFriends;
	}
	
}
