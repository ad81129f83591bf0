/*
 * Feeds JSON strings to OzJsonParser and checks what parseJsonErrors throws and what
 * parseOffersList returns. errorOf turns a thrown OzAPIException into its message and a parse
 * without a throw into null, so each check compares one string. The cases cover joined
 * descriptions, the name used when a description is empty, and the invalid-login text winning over
 * other errors. They also cover code 31 alone throwing nothing, a barcode with a leading zero, and
 * bodies with a leading space or no errors key.
 */
package com.eldalia.android.ozshop.other;

import static org.junit.Assert.*;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reply envelope that every server answer is read through. */
@RunWith(RobolectricTestRunner.class)
public class OzJsonParserTest {

	/**
	 * This uses the constructor with the application context; the offer tests use the one without
	 * it.
	 */
	private String errorOf(String json) {
		try {
			new OzJsonParser(RuntimeEnvironment.getApplication(), json).parseJsonErrors();
			return null;
		} catch (OzApplication.OzAPIException e) {
			return e.getMessage();
		}
	}

	@Test
	public void errorsThrowTheirDescriptions() {
		// Several descriptions are joined with nothing between them: "Bad offer." and "Try later."
		// give "Bad offer.Try later.".
		assertEquals("Bad offer.Try later.", errorOf("{\"errors\": [{\"code\": 5, \"description\": \"Bad offer.\", \"name\": \"x\"},"
				+ " {\"code\": 6, \"description\": \"Try later.\", \"name\": \"y\"}]}"));
		assertEquals("no_such_offer", errorOf("{\"errors\": [{\"code\": 5, \"description\": \"\", \"name\": \"no_such_offer\"}]}"));
		assertNull(errorOf("{\"errors\": []}"));
	}

	@Test
	public void invalidLoginReplacesTheTextAndDuplicateOnlyWarns() {
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_login);
		assertEquals(invalid, errorOf("{\"errors\": [{\"code\": 9, \"description\": \"Other.\", \"name\": \"x\"},"
				+ " {\"code\": 2, \"description\": \"Bad login\", \"name\": \"login\"}]}"));
		// Code 31 alone throws nothing, yet code 2 in the same list still throws the invalid-login
		// text.
		assertNull(errorOf("{\"errors\": [{\"code\": 31, \"description\": \"Duplicate\", \"name\": \"dup\"}]}"));
		assertEquals(invalid, errorOf("{\"errors\": [{\"code\": 31, \"description\": \"Duplicate\", \"name\": \"dup\"},"
				+ " {\"code\": 2, \"description\": \"Bad login\", \"name\": \"login\"}]}"));
	}

	@Test
	public void aTwelveDigitUpcIsKeptWhole() throws Exception {
		Offer offer = new OzJsonParser("{\"errors\": [], \"offers\": [{\"offer_id\": 1, \"name\": \"n\","
				+ " \"image\": \"\", \"expires\": \"\", \"details\": \"\", \"price\": 0, \"golden_offer\": 0,"
				+ " \"trinkets\": 0, \"barcode_type\": 2, \"barcode\": \"036000291452\", \"full_image\": \"\"}]}")
				.parseOffersList().get(0);
		// The barcode "036000291452" is read as a long, which drops only the leading zero:
		// 36000291452.
		assertEquals(36000291452L, offer.barcodeUPC);
	}

	@Test
	public void shortOrUnexpectedBodiesAreReadAsEmpty() throws Exception {
		String errors = "{\"errors\": [{\"code\": 5, \"description\": \"Bad offer.\", \"name\": \"x\"}]}";
		// A leading space makes even a body that has errors read as having none.
		assertNull(errorOf(" " + errors));
		assertNull(errorOf("{\"e\":1}"));
		assertTrue(new OzJsonParser(" {\"errors\": [], \"offers\": []}").parseOffersList().isEmpty());
	}
}
