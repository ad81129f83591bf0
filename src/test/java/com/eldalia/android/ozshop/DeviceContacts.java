/*
 * Serves ContactsContract queries in tests from an in-memory, static list of contacts. install()
 * clears the list and registers the provider under the contacts authority, and add() appends rows.
 * query() picks its answer from the URI path: the contacts table, a photo by id, a contact's
 * e-mail or, otherwise, the contact's home postal address. Row ids are list position plus one, and
 * the same number serves as the photo id. Because the list outlives test instances, install() must
 * run before add() in each test.
 */
package com.eldalia.android.ozshop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's address book: a contacts provider answering the ContactsContract queries the app
 * makes (contacts, their e-mail addresses, home address and photo).
 */
public class DeviceContacts extends ContentProvider {

	/**
	 * Each entry holds name, email, city, state and photo colour, in that order. The list is
	 * static so that install and add reach the instance Robolectric creates.
	 */
	private static final List<Object[]> contacts = new ArrayList<Object[]>();

	/** Puts the device's address book in place, empty. */
	public static void install() {
		contacts.clear();
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact living in city, state; photoColour 0 gives it no photo. */
	public static void add(String name, String email, String city, String state, int photoColour) {
		contacts.add(new Object[] {name, email, city, state, photoColour});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("contacts")) {
			MatrixCursor c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID});
			for (int i = 0; i < contacts.size(); i++)
				c.addRow(new Object[] {i + 1, contacts.get(i)[0], (Integer) contacts.get(i)[4] == 0 ? 0 : i + 1});
			return c;
		}
		// Any two-segment path other than data/emails is taken as a photo lookup, with the photo
		// id as its second segment.
		if (path.size() == 2 && !path.get(1).equals("emails")) { // data/<photo id>
			MatrixCursor c = new MatrixCursor(new String[] {Photo.PHOTO});
			// The photo is a 50 by 50 bitmap filled with the contact's colour and encoded as PNG;
			// for example, id 1 reads the colour of the first contact added.
			Bitmap photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
			photo.eraseColor((Integer) contacts.get(Integer.parseInt(path.get(1)) - 1)[4]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, png);
			c.addRow(new Object[] {png.toByteArray()});
			return c;
		}
		// E-mail and address queries carry the contact id, position plus one, as their first
		// selection argument.
		Object[] contact = contacts.get(Integer.parseInt(args[0]) - 1);
		if (path.size() == 2) { // data/emails
			MatrixCursor c = new MatrixCursor(new String[] {Email.DATA});
			c.addRow(new Object[] {contact[1]});
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] {StructuredPostal.TYPE, StructuredPostal.CITY,
				StructuredPostal.REGION, StructuredPostal.COUNTRY});
		// TYPE is given as the home type constant in string form, and the country is fixed; city
		// and state may be null.
		c.addRow(new Object[] {"" + StructuredPostal.TYPE_HOME, contact[2], contact[3], "USA"});
		return c;
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up, since the data lives in the static list.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes are not supported: insert returns null, and delete and update report no rows changed.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
