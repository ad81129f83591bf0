/*
 * Runs tasks that pass through ProxyServer and HttpRestClient to the server, and checks the
 * message each task hands to its callback. answered stores that message and sets done, which
 * waitFor polls. The cases are an account request with nobody signed in, a search with a wrong
 * password, and password resets for a known and an unknown e-mail.
 */
package com.eldalia.android.ozshop.other;

import static org.junit.Assert.*;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.OzTestCase;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.tasks.GetAccountInfoTask;
import com.eldalia.android.ozshop.tasks.OfferStoreSearchTask;
import com.eldalia.android.ozshop.tasks.PswdResetTask;

import org.junit.Test;

/** Requests through ProxyServer and HttpRestClient to the server, and their failures. */
public class ProxyServerTest extends OzTestCase {

	private String answer;
	private boolean done;

	/**
	 * The callback for all three tasks. A known e-mail's reset answers with null.
	 */
	private void answered(String msg) {
		answer = msg;
		done = true;
	}

	@Test
	public void signedInRequestWithoutCredentialsFailsAsNotSignedIn() {
		new GetAccountInfoTask(new GetAccountInfoTask.AcctInfoGetter() {
			public void getAcctInfoComplete(String msg) {
				answered(msg);
			}
		}, app).execute();
		waitFor(() -> done);
		assertEquals(app.getString(R.string.user_not_logged), answer);
	}

	@Test
	public void wrongPasswordIsAnsweredAsLoginIncorrect() {
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		new OfferStoreSearchTask(this::answered, app, OfferStoreSearchTask.SearchType.NEARBY,
				"ann@example.com", "wrong123").execute();
		waitFor(() -> done);
		assertEquals(app.getString(R.string.login_incorrect), answer);
	}

	@Test
	public void getParamsAndPostBodyReachTheServer() {
		// The sign-up's POST body made the account whose e-mail the GET below names.
		signUpAndIn("Ann", "Lee", "ann@example.com", "secret12");
		new PswdResetTask(this::answered, "ann@example.com").execute();
		waitFor(() -> done);
		assertNull(answer);
		done = false;
		// done was reset above, so this waitFor waits for the second task and not the first.
		new PswdResetTask(this::answered, "bob@example.com").execute();
		waitFor(() -> done);
		// An unknown e-mail gets back an error text longer than three characters.
		assertTrue(answer.length() > 3);
		// lat and long reached the search: the nearest store comes first.
		assertEquals("Lincoln Square Books",
				app.getSearchResults(OzApplication.OzState.NEARBY).getStores().get(0).name);
	}
}
