/*
 * Sorts the friend list by name and attaches photos from the device address book to friends whose
 * email address matches a contact's email. For each visible contact it collects that contact's
 * emails and looks for the first friend, in sorted order, with a case-insensitively equal address.
 * If that contact has a photo, it decodes it into the friend's picture. The same list object, now
 * sorted and partly given pictures, goes to the FriendsMatcherTask in onPostExecute; no friends
 * are removed.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.eldalia.android.ozshop.other.Friend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class FriendsMatchContactsTask extends AsyncTask<Void, Void, Void>
{	
	private FriendsMatcherTask responder;
	private ArrayList<Friend> friends;
	private ArrayList<Friend> matchedFriendList;
	private Context context;
	
	public FriendsMatchContactsTask(FriendsMatcherTask responder, Context contxt,
			ArrayList<Friend> friendList)
	{
		this.responder = responder;
		context = contxt;
		friends = friendList;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		matchedFriendList = new ArrayList<Friend>();
		// matchedFriendList now refers to the caller's own list, so the sort and the pictures set
		// below change that list in place.
		matchedFriendList = friends;
		
		//Sort the friends by name
		Comparator<Friend> comparatorFriendName = new Comparator<Friend>() {
		    public int compare(Friend f1, Friend f2) {
		    	String name1 = f1.name;
		    	String name2 = f2.name;
		        // Plain String.compareTo is case-sensitive: "Zoe" sorts before "adam" because
		        // uppercase letters order first.
		        return (name1.compareTo(name2));
		    }
		};
		
		Collections.sort(matchedFriendList, comparatorFriendName);
		
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
		String sortOrder = "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ")";
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, sortOrder);
		
		// Loop all cursor
		if (cur.getCount() > 0)
		{
			contactLoop:
			while (cur.moveToNext())
			{
				// Get Email
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				Long photoID = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				
				ArrayList<String> emails = new ArrayList<String>();
				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id },
				        null);

				while (emailCur.moveToNext())
				{
				  String email = emailCur.getString(emailCur.getColumnIndex(
				                  ContactsContract.CommonDataKinds.Email.DATA));

				  if(email != null)
					  emails.add(email);
				}
				emailCur.close();
				
				// A contact without any email cannot match a friend, so it is skipped before the
				// friend scan.
				if(emails.size()==0) continue;
				
				for (Friend friend : matchedFriendList)
				{
					Iterator<String> iter = emails.iterator();
					while(iter.hasNext())
					{
						String emailString = iter.next();
						
						if(friend.email_address.equalsIgnoreCase(emailString))
						{
				          // Get friend photo
		                  if(photoID > 0) {
		                      // A positive PHOTO_ID is the id of the Data row holding the
		                      // contact's photo, which is reached by appending it to
		                      // Data.CONTENT_URI.
		                      Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
		                      Cursor photoCur = cr.query(uri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		                      if(photoCur.moveToFirst()) {
				                byte[] imageData = photoCur.getBlob(0);
		                        
		                        if(imageData != null) {
		                            friend.picture = BitmapFactory.decodeByteArray(imageData , 0, imageData.length);
		                        }
		                      }
		                      photoCur.close();
		                  }
						  // Jumping to the next contact means one contact gives a picture to at
						  // most one friend: the first match in name order. A friend matched by
						  // several contacts keeps the picture of the last matching contact whose
						  // photo decoded.
						  continue contactLoop; //go on with the next contact
						}
					}
				}
			}
		}
		// cleanup
		cur.close();
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Void arg)
    {   
		super.onPostExecute(arg);     
		responder.FriendsMatcherComplete(matchedFriendList);
    }
	
	public interface FriendsMatcherTask {
		void FriendsMatcherComplete(ArrayList<Friend> matchedFriends);
	}
}
