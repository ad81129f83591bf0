package ozserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in for OzShop's backend server, which can't be had here. It answers the app's
 * /api/... endpoints on http://127.0.0.1:8321 (the app's production_server and test_server
 * settings) from its own state: the stores and offers of catalogue.json, plus the accounts,
 * friends, friend requests and user offers that the app's own calls create. It also serves a
 * placeholder PNG for /images/* and /staticmap, and a small page for /barcodes/*.
 *
 * Credentials come as HTTP Basic auth: (e-mail, password) or (Facebook id, Facebook token).
 * Start it with OzServer.start() (once per JVM; later calls do nothing) or run main.
 */
public class OzServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8321;

	private static HttpServer server;
	private static JSONObject catalogue;
	private static JSONArray stores;
	private static final Map<Integer, JSONObject> offers = new LinkedHashMap<Integer, JSONObject>();
	private static byte[] png;

	private static final List<Account> accounts = new ArrayList<Account>();
	private static final List<UserOffer> userOffers = new ArrayList<UserOffer>();
	private static final List<Invite> invites = new ArrayList<Invite>();
	// accounts, user offers and invitations share one id sequence
	private static int nextId;

	static class Account {
		int id, birthyear, birthmonth, available, total;
		String fname = "", lname = "", email = "", password = "", zipcode = "", sex = "",
				marital = "", fbId = "", fbAuth = "";
		Set<Integer> friends = new LinkedHashSet<Integer>();

		String name() {
			return fname + " " + lname;
		}
	}

	// kind: 'S' saved, 'H' shared with the owner by sharedBy, 'P' purchased, 'R' redeemed unsaved
	static class UserOffer {
		int id, owner, offer, sharedBy;
		char kind;
		boolean redeemed;
	}

	// A friend invitation from an account to an e-mail address; when that address belongs to an
	// account, the same record is that account's incoming friend request.
	static class Invite {
		int id, from;
		String email;
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Starts the server once; does nothing if it already runs in this JVM. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(
					"ozserver.data", "stubs/server/catalogue.json"))), StandardCharsets.UTF_8));
			stores = catalogue.getJSONArray("stores");
			JSONArray list = catalogue.getJSONArray("offers");
			for (int i = 0; i < list.length(); i++)
				offers.put(list.getJSONObject(i).getInt("offer_id"), list.getJSONObject(i));
			// the placeholder picture: a plain grey-blue PNG
			BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 120; x++)
				for (int y = 0; y < 80; y++)
					img.setRGB(x, y, 0xC8D2DC);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bytes);
			png = bytes.toByteArray();
			clear();
			s.createContext("/", OzServer::handle);
			s.start();
			server = s;
		} catch (BindException e) {
			// the port is served by a copy of this class in another class loader (Robolectric
			// sandbox) or by another process
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Back to the initial state: the catalogue only, no accounts, friends or user offers. */
	public static void reset() {
		start();
		if (server != null) {
			synchronized (OzServer.class) {
				clear();
			}
			return;
		}
		// the server belongs to a copy of this class in another class loader
		try (InputStream in = new URL("http://" + HOST + ":" + PORT + "/reset").openStream()) {
			in.readAllBytes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void clear() {
		accounts.clear();
		userOffers.clear();
		invites.clear();
		nextId = 1001;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/") || path.equals("/staticmap")) {
				send(ex, 200, "image/png", png);
			} else if (path.startsWith("/barcodes/")) {
				String name = path.substring(10).replace(".html", "");
				send(ex, 200, "text/html", ("<html><body><p>" + name + "</p><img src=\"/images/"
						+ name + ".png\"></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject out = new JSONObject();
				int status;
				synchronized (OzServer.class) {
					status = answer(path, ex.getRequestURI().getRawQuery(), body,
							ex.getRequestHeaders().getFirst("Authorization"), out);
				}
				send(ex, status, "application/json; charset=utf-8",
						out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** Fills out with the reply to one request and returns the HTTP status. */
	private static int answer(String path, String query, String body, String auth, JSONObject out)
			throws Exception {
		out.put("errors", new JSONArray());
		if (path.equals("/reset")) {
			clear();
			return 200;
		}
		if (!path.startsWith("/api/"))
			return 404;
		JSONObject in = body.trim().startsWith("{") ? new JSONObject(body.trim()) : new JSONObject();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					in.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
							URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		String endpoint = path.substring(5);
		Account me = signedIn(auth);
		boolean open = endpoint.equals("account/login_fb") || endpoint.equals("account/new")
				|| endpoint.equals("account/reset_password");
		if (!open && me == null) {
			error(out, 401, "not_authorized", "Sign in needed");
			return 401;
		}
		switch (endpoint) {
		case "account/new":
			signup(in, out);
			break;
		case "account/login_fb":
			me = byFb(in.optString("fbid"));
			if (me == null || !me.fbAuth.equals(in.optString("fbauth")))
				error(out, 2, "invalid_login", "Invalid Facebook login");
			else
				account(me, out);
			break;
		case "account/reset_password":
			if (byEmail(in.optString("email_address")) == null)
				error(out, 12, "unknown_email", "No account uses this e-mail address");
			break;
		case "account/get":
			account(me, out);
			break;
		case "account/update":
			update(me, in, out);
			break;
		case "account/update_facebook_info":
			String fb = in.optString("fb_id");
			Account other = fb.isEmpty() ? null : byFb(fb);
			if (other != null && other != me) {
				error(out, 11, "duplicate_facebook_id", "Duplicate Facebook id: it belongs to another account");
			} else {
				me.fbId = fb;
				me.fbAuth = fb.isEmpty() ? "" : in.optString("fb_auth");
			}
			break;
		case "account/logout":
			break;
		case "search/authorized":
			searchStores(me, in, out);
			break;
		case "search/golden":
			List<JSONObject> golden = new ArrayList<JSONObject>();
			for (JSONObject o : offers.values())
				if (o.optInt("golden_offer") == 1 && held(me, o.getInt("offer_id"), "P") == null)
					golden.add(offerReply(o, null));
			offerList(me, in, out, golden);
			break;
		case "search/saved":
			userOfferList(me, in, out, 'S');
			break;
		case "search/shared":
			userOfferList(me, in, out, 'H');
			break;
		case "search/purchased":
			userOfferList(me, in, out, 'P');
			break;
		case "offer/get":
			JSONObject offer = offers.get(in.optInt("offer_id"));
			if (offer == null)
				error(out, 20, "unknown_offer", "This offer does not exist");
			else
				offerList(me, new JSONObject(), out,
						List.of(offerReply(offer, held(me, in.optInt("offer_id"), "SP"))));
			break;
		case "offer/save":
		case "offer/purchase":
		case "offer/redeem":
			offerAction(endpoint, me, in, out);
			break;
		case "offer/delete":
			UserOffer gone = userOffer(me, in.optInt("user_offer_id"));
			if (gone == null)
				error(out, 22, "unknown_user_offer", "This offer is not in your list");
			else
				userOffers.remove(gone);
			break;
		case "offer/share":
			share(me, in, out);
			break;
		case "offer/record_social_sharing_results":
			int posted = 0;
			JSONArray shares = array(in, "facebook_shares");
			for (int i = 0; i < shares.length(); i++) {
				JSONObject s = shares.optJSONObject(i);
				if (s != null && s.optInt("result", 1) == 0 && userOffer(me, s.optInt("user_offer_id")) != null)
					posted++;
			}
			award(me, posted * catalogue.optInt("social_share_trinkets"), "trinkets_awarded", out);
			break;
		case "store/check_in":
			boolean known = store(in.optInt("store_id")) != null;
			if (!known)
				error(out, 21, "unknown_store", "This store does not exist");
			award(me, known ? catalogue.optInt("check_in_trinkets") : 0, "trinkets_awarded", out);
			break;
		case "friend/add":
			JSONArray emails = array(in, "email_addresses");
			for (int i = 0; i < emails.length(); i++)
				invite(me, emails.optString(i));
			break;
		case "friend/add_fb":
			JSONArray fbIds = array(in, "fb_ids");
			for (int i = 0; i < fbIds.length(); i++) {
				Account a = byFb(fbIds.optString(i));
				if (a != null)
					invite(me, a.email);
			}
			break;
		case "friend/accept_requests":
		case "friend/decline_request":
			boolean accept = endpoint.equals("friend/accept_requests");
			JSONArray ids = array(in, accept ? "friend_requests" : "friend_request");
			for (int i = 0; i < ids.length(); i++) {
				Invite req = request(me, ids.optInt(i));
				if (req == null) {
					error(out, 40, "unknown_friend_request", "This friend request does not exist");
					continue;
				}
				invites.remove(req);
				Account from = byId(req.from);
				if (accept && from != null) {
					me.friends.add(from.id);
					from.friends.add(me.id);
					// the user's own invitation to the new friend is answered too
					int self = me.id;
					invites.removeIf(v -> v.from == self && v.email.equalsIgnoreCase(from.email));
				}
			}
			break;
		case "friend/delete":
			JSONArray del = array(in, "friends");
			for (int i = 0; i < del.length(); i++) {
				Account a = byId(del.optInt(i));
				me.friends.remove(del.optInt(i));
				if (a != null)
					a.friends.remove(me.id);
			}
			break;
		case "friend/get_requests":
			out.put("friend_requests", requests(me));
			additional(me, out);
			break;
		case "friend/get_invitations":
			out.put("friend_invitations", invitations(me));
			additional(me, out);
			break;
		case "friend/filter_fb_friends":
			JSONArray found = new JSONArray();
			JSONArray fbFriends = array(in, "fb_friends");
			for (int i = 0; i < fbFriends.length(); i++) {
				Account a = byFb(fbFriends.optString(i));
				if (a != null)
					found.put(new JSONObject().put("id", a.fbId).put("account_id", String.valueOf(a.id))
							.put("name", a.name()));
			}
			out.put("filtered_users", found);
			break;
		case "friend/filter_contacts":
			JSONArray users = new JSONArray();
			JSONArray contacts = array(in, "contacts");
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject c = contacts.optJSONObject(i);
				JSONArray addrs = c == null ? new JSONArray() : array(c, "email_addresses");
				for (int k = 0; k < addrs.length(); k++)
					if (byEmail(addrs.optString(k)) != null)
						users.put(new JSONObject().put("email_address", addrs.optString(k)));
			}
			out.put("filtered_users", users);
			break;
		default:
			error(out, 404, "unknown_endpoint", "No such endpoint: " + path);
			return 404;
		}
		return 200;
	}

	// errors: one entry with code, description and name
	private static void error(JSONObject out, int code, String name, String description)
			throws JSONException {
		out.getJSONArray("errors").put(new JSONObject().put("code", code)
				.put("description", description).put("name", name));
	}

	private static JSONArray array(JSONObject in, String key) {
		JSONArray a = in.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	private static Account signedIn(String auth) {
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
				StandardCharsets.UTF_8);
		int i = pair.indexOf(':');
		if (i < 0)
			return null;
		String user = pair.substring(0, i), pswd = pair.substring(i + 1);
		if (pswd.isEmpty())
			return null;
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(user) && a.password.equals(pswd)
					|| !a.fbId.isEmpty() && a.fbId.equals(user) && a.fbAuth.equals(pswd))
				return a;
		return null;
	}

	private static Account byId(int id) {
		for (Account a : accounts)
			if (a.id == id)
				return a;
		return null;
	}

	private static Account byEmail(String email) {
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(email.trim()))
				return a;
		return null;
	}

	private static Account byFb(String fbId) {
		for (Account a : accounts)
			if (!fbId.isEmpty() && a.fbId.equals(fbId))
				return a;
		return null;
	}

	private static JSONObject store(int id) throws JSONException {
		for (int i = 0; i < stores.length(); i++)
			if (stores.getJSONObject(i).getInt("store_id") == id)
				return stores.getJSONObject(i);
		return null;
	}

	private static boolean lists(JSONObject store, int offerId) throws JSONException {
		JSONArray ids = store.getJSONArray("offers");
		for (int i = 0; i < ids.length(); i++)
			if (ids.getInt(i) == offerId)
				return true;
		return false;
	}

	private static void signup(JSONObject in, JSONObject out) throws JSONException {
		String email = in.optString("email_address").trim(), fb = in.optString("fb_id");
		if (email.isEmpty() || in.optString("password").isEmpty()) {
			error(out, 1, "missing_field", "An e-mail address and a password are needed");
		} else if (byEmail(email) != null) {
			error(out, 10, "duplicate_email", "Duplicate e-mail address: " + email + " already has an account");
		} else if (byFb(fb) != null) {
			error(out, 11, "duplicate_facebook_id", "Duplicate Facebook id: it belongs to another account");
		} else {
			Account a = new Account();
			a.id = nextId++;
			setFields(a, in);
			a.fbId = fb;
			a.fbAuth = in.optString("fb_auth");
			a.available = a.total = catalogue.optInt("signup_trinkets");
			accounts.add(a);
		}
	}

	private static void update(Account me, JSONObject in, JSONObject out) throws JSONException {
		Account other = byEmail(in.optString("email_address"));
		if (other != null && other != me)
			error(out, 10, "duplicate_email", "Duplicate e-mail address: another account uses it");
		else
			setFields(me, in);
	}

	// Fields missing from the request keep their values; an empty e-mail or password is ignored.
	private static void setFields(Account a, JSONObject in) {
		a.fname = in.optString("fname", a.fname).trim();
		a.lname = in.optString("lname", a.lname).trim();
		if (!in.optString("email_address").trim().isEmpty())
			a.email = in.optString("email_address").trim();
		if (!in.optString("password").isEmpty())
			a.password = in.optString("password");
		a.zipcode = in.optString("zipcode", a.zipcode);
		a.sex = in.optString("sex", a.sex);
		a.marital = in.optString("marital_status", a.marital);
		a.birthyear = in.optInt("birthyear", a.birthyear);
		a.birthmonth = in.optInt("birthmonth", a.birthmonth);
	}

	// account/get and account/login_fb
	private static void account(Account a, JSONObject out) throws JSONException {
		out.put("user_account", new JSONObject().put("account_id", a.id).put("fname", a.fname)
				.put("lname", a.lname).put("email_address", a.email).put("zipcode", a.zipcode)
				.put("sex", a.sex).put("marital_status", a.marital).put("birthyear", a.birthyear)
				.put("birthmonth", a.birthmonth).put("available_trinkets", a.available)
				.put("total_trinkets", a.total));
		JSONArray friends = new JSONArray();
		for (int id : a.friends) {
			Account f = byId(id);
			friends.put(person(f.id, f.name(), f.email));
		}
		out.put("friends", friends);
		out.put("friend_requests", requests(a));
		out.put("friend_invitations", invitations(a));
		additional(a, out);
	}

	private static JSONObject person(int id, String name, String email) throws JSONException {
		return new JSONObject().put("friend_id", id).put("name", name).put("email_address", email);
	}

	private static JSONArray requests(Account a) throws JSONException {
		JSONArray list = new JSONArray();
		for (Invite v : invites) {
			Account from = byId(v.from);
			if (v.email.equalsIgnoreCase(a.email) && from != null)
				list.put(person(v.id, from.name(), from.email));
		}
		return list;
	}

	private static JSONArray invitations(Account a) throws JSONException {
		JSONArray list = new JSONArray();
		for (Invite v : invites)
			if (v.from == a.id) {
				Account to = byEmail(v.email);
				list.put(person(v.id, to == null ? v.email : to.name(), v.email));
			}
		return list;
	}

	private static Invite request(Account a, int id) {
		for (Invite v : invites)
			if (v.id == id && v.email.equalsIgnoreCase(a.email))
				return v;
		return null;
	}

	// An invitation unless it is the user's own address, a friend's, or already invited.
	private static void invite(Account me, String email) {
		email = email.trim();
		Account to = byEmail(email);
		if (email.isEmpty() || to == me || to != null && me.friends.contains(to.id))
			return;
		for (Invite v : invites)
			if (v.from == me.id && v.email.equalsIgnoreCase(email))
				return;
		Invite v = new Invite();
		v.id = nextId++;
		v.from = me.id;
		v.email = email;
		invites.add(v);
	}

	private static void additional(Account a, JSONObject out) throws JSONException {
		JSONArray shared = new JSONArray(), requests = new JSONArray(), invited = new JSONArray(),
				golden = new JSONArray();
		for (UserOffer u : userOffers)
			if (u.owner == a.id && u.kind == 'H' && !u.redeemed)
				shared.put(u.offer);
		JSONArray list = requests(a);
		for (int i = 0; i < list.length(); i++)
			requests.put(list.getJSONObject(i).getInt("friend_id"));
		list = invitations(a);
		for (int i = 0; i < list.length(); i++)
			invited.put(list.getJSONObject(i).getInt("friend_id"));
		for (JSONObject o : offers.values())
			if (o.optInt("golden_offer") == 1)
				golden.put(o.getInt("offer_id"));
		out.put("additional_data", new JSONObject().put("shared_offers", shared)
				.put("friend_requests", requests).put("friend_invitations", invited)
				.put("golden_offers", golden).put("available_trinkets", a.available)
				.put("total_friends", a.friends.size()));
	}

	// The user's first unredeemed user offer for an offer, of one of the given kinds.
	private static UserOffer held(Account a, int offerId, String kinds) {
		for (UserOffer u : userOffers)
			if (u.owner == a.id && u.offer == offerId && !u.redeemed && kinds.indexOf(u.kind) >= 0)
				return u;
		return null;
	}

	private static UserOffer userOffer(Account a, int id) {
		for (UserOffer u : userOffers)
			if (u.id == id && u.owner == a.id)
				return u;
		return null;
	}

	private static UserOffer addUserOffer(int owner, int offerId, char kind, int sharedBy) {
		UserOffer u = new UserOffer();
		u.id = nextId++;
		u.owner = owner;
		u.offer = offerId;
		u.kind = kind;
		u.sharedBy = sharedBy;
		userOffers.add(u);
		return u;
	}

	// A catalogue offer with the user's instance id and sharer.
	private static JSONObject offerReply(JSONObject offer, UserOffer u) throws JSONException {
		return new JSONObject(offer.toString()).put("user_offer_id", u == null ? 0 : u.id)
				.put("shared_by", u == null ? 0 : u.sharedBy);
	}

	private static <T> List<T> page(List<T> all, JSONObject in) {
		int from = Math.min(Math.max(in.optInt("offset"), 0), all.size());
		int limit = in.optInt("limit", all.size());
		return all.subList(from, limit > 0 ? Math.min(from + limit, all.size()) : all.size());
	}

	// A catalogue store with the listed offer ids and its distance in miles from lat/long.
	private static JSONObject storeReply(JSONObject store, JSONArray offerIds, JSONObject in)
			throws JSONException {
		double lat1 = Math.toRadians(in.optDouble("lat", 0)), lat2 = Math.toRadians(store.getDouble("lat"));
		double dLat = lat2 - lat1;
		double dLong = Math.toRadians(store.getDouble("long") - in.optDouble("long", 0));
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLong / 2), 2);
		double miles = 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
		return new JSONObject(store.toString()).put("offers", offerIds).put("distance", miles);
	}

	private static void sortByDistance(List<JSONObject> list) {
		list.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
	}

	// search/authorized: stores nearest first, each with its offers that match; paged by stores.
	// An offer matches when each word of the keyword is in its name or details or the store name.
	private static void searchStores(Account me, JSONObject in, JSONObject out) throws JSONException {
		int golden = in.optInt("golden", -1);
		String[] words = in.optString("keyword").trim().toLowerCase(Locale.ROOT).split("\\s+");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < stores.length(); i++) {
			JSONObject store = stores.getJSONObject(i);
			JSONArray ids = new JSONArray(), all = store.getJSONArray("offers");
			for (int k = 0; k < all.length(); k++) {
				JSONObject o = offers.get(all.getInt(k));
				String text = (store.getString("name") + " " + o.getString("name") + " "
						+ o.getString("details")).toLowerCase(Locale.ROOT);
				boolean match = golden < 0 || o.optInt("golden_offer") == golden;
				for (String word : words)
					match &= text.contains(word);
				if (match)
					ids.put(o.getInt("offer_id"));
			}
			if (ids.length() > 0)
				found.add(storeReply(store, ids, in));
		}
		sortByDistance(found);
		List<JSONObject> shown = page(found, in);
		Set<Integer> listed = new LinkedHashSet<Integer>();
		JSONArray offerArray = new JSONArray();
		for (JSONObject store : shown) {
			JSONArray ids = store.getJSONArray("offers");
			for (int k = 0; k < ids.length(); k++)
				if (listed.add(ids.getInt(k)))
					offerArray.put(offerReply(offers.get(ids.getInt(k)), held(me, ids.getInt(k), "SP")));
		}
		out.put("offers", offerArray);
		out.put("stores", new JSONArray(shown));
		additional(me, out);
	}

	private static void userOfferList(Account me, JSONObject in, JSONObject out, char kind)
			throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (UserOffer u : userOffers)
			if (u.owner == me.id && u.kind == kind && !u.redeemed)
				list.add(offerReply(offers.get(u.offer), u));
		offerList(me, in, out, list);
	}

	// Offers paged by offer, with every store that lists one of them, nearest first.
	private static void offerList(Account me, JSONObject in, JSONObject out, List<JSONObject> all)
			throws JSONException {
		List<JSONObject> shown = page(all, in);
		List<JSONObject> storeList = new ArrayList<JSONObject>();
		for (int i = 0; i < stores.length(); i++) {
			JSONObject store = stores.getJSONObject(i);
			JSONArray ids = new JSONArray();
			for (JSONObject o : shown)
				if (lists(store, o.getInt("offer_id")))
					ids.put(o.getInt("offer_id"));
			if (ids.length() > 0)
				storeList.add(storeReply(store, ids, in));
		}
		sortByDistance(storeList);
		out.put("offers", new JSONArray(shown));
		out.put("stores", new JSONArray(storeList));
		additional(me, out);
	}

	// offer/save, offer/purchase and offer/redeem; each reply carries the trinket counts
	private static void offerAction(String endpoint, Account me, JSONObject in, JSONObject out)
			throws JSONException {
		int id = in.optInt("offer_id"), awarded = 0;
		JSONObject offer = offers.get(id);
		if (offer == null) {
			error(out, 20, "unknown_offer", "This offer does not exist");
		} else if (endpoint.equals("offer/save")) {
			// saving an offer already held answers that user offer
			UserOffer u = held(me, id, "SP");
			out.put("user_offer_id", (u != null ? u : addUserOffer(me.id, id, 'S', 0)).id);
		} else if (endpoint.equals("offer/purchase")) {
			int price = offer.getInt("price");
			if (me.available < price) {
				error(out, 23, "not_enough_trinkets", "You do not have enough trinkets for this offer");
			} else {
				me.available -= price;
				out.put("trinkets_spent", price);
				out.put("user_offer_id", addUserOffer(me.id, id, 'P', 0).id);
			}
		} else {
			UserOffer u = held(me, id, "PSH");
			if (u == null && offer.getInt("golden_offer") == 1) {
				error(out, 25, "not_purchased", "Buy this golden offer before redeeming it");
			} else {
				if (u == null)
					u = addUserOffer(me.id, id, 'R', 0);
				u.redeemed = true;
				out.put("user_offer_id", u.id);
				awarded = offer.getInt("trinkets");
			}
		}
		award(me, awarded, "trinkets_awarded", out);
	}

	// Adds trinkets and puts the award and the new counts at the root of a token reply.
	private static void award(Account a, int trinkets, String key, JSONObject out) throws JSONException {
		a.available += trinkets;
		a.total += trinkets;
		if (trinkets > 0)
			out.put(key, trinkets);
		out.put("available_trinkets", a.available);
		out.put("total_trinkets", a.total);
	}

	// offer/share: a shared copy for each listed friend who has none yet.
	private static void share(Account me, JSONObject in, JSONObject out) throws JSONException {
		UserOffer u = userOffer(me, in.optInt("user_offer_id"));
		int count = 0;
		if (u == null) {
			error(out, 22, "unknown_user_offer", "This offer is not in your list");
		} else {
			JSONArray friends = array(in, "friends");
			for (int i = 0; i < friends.length(); i++) {
				int friend = friends.optInt(i);
				if (me.friends.contains(friend) && held(byId(friend), u.offer, "H") == null) {
					addUserOffer(friend, u.offer, 'H', me.id);
					count++;
				}
			}
			out.put("friends_shared_with", count);
		}
		award(me, count * catalogue.optInt("share_trinkets"), "trinkets_awarded", out);
	}
}
