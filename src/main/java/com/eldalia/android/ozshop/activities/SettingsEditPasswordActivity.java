/*
 * Lets the user set a new password. onCreate loads the stored profile (name, zip, birthday,
 * gender, marital status) from the saved JSON and shared preferences, because AcctUpdateTask sends
 * the whole account along with the new password. The save button checks that the entry is
 * non-empty, passes SigninHelper's password rule and matches the confirmation, then starts
 * AcctUpdateTask. acctUpdateComplete either shows the error or hands the new credentials to the
 * application.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.SigninHelper;
import com.eldalia.android.ozshop.tasks.AcctUpdateTask;

public class SettingsEditPasswordActivity extends Activity implements AcctUpdateTask.AcctUpdateDoer {
	/**
	 * Profile values read in onCreate and sent back unchanged with the new password; any not
	 * reached before a parse failure stay null.
	 */
	private String firstName; 
	private String lastName;
	private String uname; 
	private String pswd; 
	private String zip;
	private Integer bday_mn; 
	private Integer bday_yr;	
	private String gender; 
	private String maritalStatus;
	private String fb_id; 
	private String fb_token;

	private EditText pswdEntry;
	private EditText confirmPswdEntry;
	private ProgressDialog progressDialog;
	private AlertDialog tryAgainDialog;
	private Button saveButton;
    protected InputMethodManager imm;
    private OzApplication app;
	private Context context;
	private Button settingsBtn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = (OzApplication) getApplication();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
    	SharedPreferences prefs = this.getSharedPreferences(OzApplication.APPLICATION_PREFS, Context.MODE_PRIVATE);
    	// The saved value_cloud string is parsed for the profile fields; a missing entry gives the
    	// parser an empty string.
    	OzJsonParser parser = new OzJsonParser(prefs.getString("value_cloud", ""));
    	try {
    		String name = parser.parseNameOfUser();
    		// Splits at the first space and trims the last name, e.g. "Ann Lee" gives "Ann" and
    		// "Lee"; a name with no space is all first name. No saved account yet (null name) is
    		// handled as a parse failure.
    		if (name == null) throw new OzApplication.OzAPIException();
    		firstName = name.indexOf(' ') < 0 ? name : name.substring(0, name.indexOf(' ', 0));
    		lastName = name.substring(firstName.length(), name.length()).trim();
    		zip = parser.parseZipcodeOfUser();
    		// Index 0 is the month and index 1 the year; AcctUpdateTask receives them as bday_yr
    		// then bday_mn.
    		int[] bday = parser.parseBirthdayOfUser();
    		bday_mn = bday[0];
    		bday_yr = bday[1];
    		gender = parser.parseGenderOfUser();
    		maritalStatus = parser.parseMaritalOfUser();
    	} catch (OzApplication.OzAPIException e) {
    		e.printStackTrace();
    	}
    	uname = prefs.getString("uname", "");
    	// Gives pswd a value before any save; the save button overwrites it with the new entry.
    	pswd = app.decode(prefs.getString("pword", "{}"));
    	fb_id = prefs.getString(OzApplication.FBID, "");
    	fb_token = prefs.getString("fb_token", "");
    	
		setContentView(R.layout.change_password);
		progressDialog = new ProgressDialog(this);

		tryAgainDialog = new AlertDialog.Builder(context)
		.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int num) {
				dlg.dismiss();
			}
		}).create();
		
		settingsBtn = (Button) findViewById(R.id.settings_button);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		pswdEntry = (EditText) findViewById(R.id.pswd_entry);
		// Save starts disabled and is enabled only by clicking this field.
		pswdEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButton.setEnabled(true);
			}
		});
		confirmPswdEntry = (EditText) findViewById(R.id.confirm_pswd_entry);
		saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pswd = pswdEntry.getText().toString();
				// Three checks run in order: an empty entry, an entry rejected by SigninHelper's
				// password rule, and a mismatch with the confirmation. Each one refocuses the
				// password field, shows the keyboard and the try-again dialog, and returns before
				// any update.
				if (pswd.length() == 0) {
					pswdEntry.requestFocus();
				    imm.showSoftInput(pswdEntry, InputMethodManager.SHOW_IMPLICIT);
					tryAgainDialog.setMessage(getString(R.string.enter_pswd));
					tryAgainDialog.show();
					return;
				}
				pswdEntry.setEnabled(true);
				pswdEntry.setFocusableInTouchMode(true);
				SigninHelper pswdCheck = new SigninHelper(pswd, SigninHelper.ParamType.PSWD);
				if (pswdCheck.getError()) {
					pswdEntry.requestFocus();
				    imm.showSoftInput(pswdEntry, InputMethodManager.SHOW_IMPLICIT);
					tryAgainDialog.setMessage(getString(R.string.enter_pswd));
					tryAgainDialog.show();
					return;
				}
				if (!pswd.equals((confirmPswdEntry.getText().toString()))) {
					pswdEntry.requestFocus();
				    imm.showSoftInput(pswdEntry, InputMethodManager.SHOW_IMPLICIT);
					tryAgainDialog.setMessage(getString(R.string.pswds_no_match));
					tryAgainDialog.show();
					return;
				}
				// Both keyboards are hidden before the progress dialog covers the screen.
				imm.hideSoftInputFromWindow(pswdEntry.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(confirmPswdEntry.getWindowToken(), 0);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
				new AcctUpdateTask((AcctUpdateTask.AcctUpdateDoer)context, firstName, lastName,
						uname, pswd, zip, gender, maritalStatus, 
						bday_yr, bday_mn).execute();
				// Disabled so a second tap cannot start another update; clicking the password
				// field enables it again.
				saveButton.setEnabled(false);
			}
		});
	}
	
	@Override
	public void acctUpdateComplete(String errorMsg) {
		// A non-empty error message is shown as a toast, and the application's stored credentials
		// are left as they were.
		progressDialog.dismiss();
		if (errorMsg != null && errorMsg.length() >= 1) {
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		} else {
			// Reload the user data with the new password
			app.loadNearbyAndUser(uname, pswd);
			// The name and Facebook id and token passed here are the values read in onCreate, so
			// of the stored credentials only the password changes.
			app.setNameOfUser(firstName, lastName); 
	    	app.setAuthorizedUser(uname, pswd, fb_id, fb_token);
	    	Toast.makeText(this, R.string.successful_acct_update, Toast.LENGTH_LONG).show();
		}
	}
}
