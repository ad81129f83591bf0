package com.eldalia.android.ozshop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldalia.android.ozshop.other.HttpRestClient;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.tasks.SignupTask;
import com.facebook.Session;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowToast;

import ozserver.OzServer;

/**
 * Runs the app under Robolectric against the stand-in server, with the device near the
 * catalogue's stores, and drives its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OzTestCase.RealTabHost.class, OzTestCase.RealTabSpec.class})
public abstract class OzTestCase {

	public static final double LAT = 39.7817, LNG = -89.6501;

	protected OzApplication app;

	@Before
	public void startDeviceAndServer() {
		OzServer.start();
		OzServer.reset();
		// HttpRestClient keeps credentials outside the application object, so without this a
		// signed-in user from the last test would carry over.
		HttpRestClient.clearCredentials();
		// Session.getActiveSession() is static and outlives a test; a session left open would make
		// the app look signed in to Facebook.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().close();
		// SIGN_OUT is static; a test that signs out leaves it set for the next one.
		OzApplication.SIGN_OUT = false;
		app = (OzApplication) RuntimeEnvironment.getApplication();
		setLocation(LAT, LNG);
	}

	/** The device's location, as its GPS reports it. */
	public static void setLocation(double lat, double lng) {
		Context ctx = RuntimeEnvironment.getApplication();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(loc);
	}

	/**
	 * Runs the main looper, its clock going on with the real one, while background tasks finish,
	 * until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// After 20 s the test fails, naming the last dialog's message, which is usually the reason
		// a request went wrong.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round moves the looper's clock on by 20 ms and runs what is due, so results
			// posted by background threads are handled before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out; last dialog: " + dialogMessage());
			try {
				// The real sleep gives background threads time to run; without it the loop would
				// only spin the looper's clock.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper for a while, so that every request started has been answered. */
	public static void settle() {
		// 600 ms of real time is at most about 15 rounds of 20 ms idling plus 20 ms sleep.
		final long end = System.currentTimeMillis() + 600;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static <T extends Activity> T launch(Class<T> screen) {
		return bringUp(Robolectric.buildActivity(screen));
	}

	/**
	 * Like setup(), but the window reports the focused view as a device does (Robolectric's
	 * activity otherwise answers getCurrentFocus() with null).
	 */
	static <T extends Activity> T bringUp(ActivityController<T> controller) {
		T screen = controller.create().get();
		// Focus is set after create(), when the window exists, and before start(), so the screen
		// sees a focused view from start() onward.
		shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView());
		controller.start().postCreate(null).resume().visible();
		return screen;
	}

	/** The screen that the given one started last, brought up with the intent it was given. */
	public static Activity next(Activity from) {
		// Robolectric takes the intent off the started-activity queue, so a second call gives the
		// screen started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		// Only explicit intents work here; classOf reads the intent's component class name.
		return bringUp(Robolectric.buildActivity(
				(Class<? extends Activity>) classOf(intent), intent));
	}

	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Hands a finished child screen's result back to the screen that started it. */
	public static void returnResult(Activity parent, Activity child) {
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		parent.getIntent();
		// The result goes to the start that the parent made for a result; the child must have been
		// started that way, and must have set its result first.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static void tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		// Runs work posted by the click, such as dialogs or screen starts, before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Row of a list as shown, or as its adapter makes it when it is off the screen. */
	public static View row(ListView list, int position) {
		// Lets the list lay out pending adapter changes before its children are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row: position 7 with row 5 first visible is
		// child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row built here is not attached to the list; it only shows how the adapter renders it.
		return row != null ? row : list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of a list (its footer too) as the user does. */
	public static void tapRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void choose(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// A new selection reaches its listener through posted work that may send requests, so the
		// looper runs a while, not just until idle.
		settle();
	}

	/** Taps a tab of a screen's TabHost (tabs shown the framework's way, see RealTabHost). */
	public static void tapTab(Activity screen, int index) {
		((TabHost) screen.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * With these shadows the framework's own TabHost runs (tab strip and tab contents), in place of Robolectric's stand-in, which puts the tab
	 * labels over the contents and never shows a tab's contents.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty like RealTabHost, so TabSpec's own framework code runs too.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	public static AlertDialog dialog() {
		// Null when no dialog has been shown; the dialog may already be dismissed.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
	public static void tapDialog(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String dialogMessage() {
		// No dialog or no message gives "", so callers can compare with equals() without a null
		// check.
		if (dialog() == null || shadowOf(dialog()).getMessage() == null)
			return "";
		return shadowOf(dialog()).getMessage().toString();
	}

	public static String toast() {
		// Null when no toast was shown; callers compare as expected.equals(toast()).
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Signs a new user up and in the way SignupActivity does on success, and waits until the
	 * user's data is loaded.
	 */
	protected void signUpAndIn(String first, String last, String email, String password) {
		// Empty Facebook id and token: a plain e-mail account.
		signUp(first, last, email, password, "", "");
		app.setNameOfUser(first, last);
		signIn(email, password);
	}

	/**
	 * Signs a user in as the app does after a sign-in, and waits until that user's own data has
	 * replaced what was loaded before.
	 */
	protected void signIn(String email, String password) {
		// A snapshot from before the load; the wait below ends only when every slot holds a new,
		// non-null object, so a slot whose object the app reuses would time out.
		Object[] old = loaded();
		app.loadNearbyAndUser(email, password);
		app.setAuthorizedUser(email, password, "", "");
		waitFor(() -> {
			Object[] now = loaded();
			for (int i = 0; i < now.length; i++)
				if (now[i] == null || now[i] == old[i])
					return false;
			return true;
		});
		// Lets requests started alongside the load be answered too.
		settle();
	}

	private Object[] loaded() {
		return new Object[] {app.getSearchResults(OzApplication.OzState.NEARBY), app.getFriends(),
				app.getSearchResultsPagedByOffer(OzApplication.OzState.SAVED),
				app.getSearchResultsPagedByOffer(OzApplication.OzState.SHARED),
				app.getSearchResultsPagedByOffer(OzApplication.OzState.PURCHASED),
				app.getSearchResultsPagedByOffer(OzApplication.OzState.GOLD_STORE)};
	}

	/** The signed-in user's name in the account the server last sent, or null. */
	protected String accountName() {
		String account = app.getSharedPreferences(OzApplication.APPLICATION_PREFS, 0)
				.getString(OzApplication.ACCT_INFO, null);
		try {
			// Nothing stored, or text that will not parse, both give null.
			return account == null ? null : new OzJsonParser(account).parseNameOfUser();
		} catch (OzApplication.OzAPIException e) {
			return null;
		}
	}

	/** Makes an account through the app's sign-up request. */
	public static void signUp(String first, String last, String email, String password, String fbId,
			String fbToken) {
		// Arrays, since the callback lambda can only capture effectively final locals; done is
		// separate because a null answer means success.
		final String[] answer = {null};
		final boolean[] done = {false};
		new SignupTask(msg -> {
			answer[0] = msg;
			done[0] = true;
		}, first, last, email, password, "62701", "f", "Single", 1990, 4, fbId, fbToken).execute();
		waitFor(() -> done[0]);
		// Null or empty means the sign-up worked; any other text is the server's error.
		if (answer[0] != null && answer[0].length() > 0)
			fail(answer[0]);
	}

	/** Writes a picture of the screen to target/screens/NAME.png. */
	public static void screenshot(Activity screen, String name) {
		View view = screen.getWindow().getDecorView();
		// A decor view that was never laid out has size 0, so 480 x 800 is used in its place.
		int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		// ARGB_8888 takes 4 bytes a pixel: 480 x 800 x 4 = 1,536,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		// Relative to the working directory the tests run in.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
