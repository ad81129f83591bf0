package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.SigninHelper;
import com.eldalia.android.ozshop.tasks.AcctUpdateTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SettingsAcctInfoEditActivity class serves as the container Activity for the UI
 * that allows a user to update the currently saved Eldalia user account information,
 * such as uname, first/last name, birthdate, etc. -- hit Edit, do your changes,
 * and then hit Save.
 * 
 * On being launched, this Activity checks for any previously saved account info to
 * populate the pertinent UI elements. A new ProgressDialog and "Try Again" alert
 * are created, and the home button listener and an listener for the Edit/Save button
 * that handles all of the user input steps are set.
 * 
 * When the user modifies a field and hits the Save button, the edited fields are
 * parsed out from the top of the UI: First, Last, Uname, Zipcode. Month and Year
 * spinners, and Gender and Marital Status spinners. After validation they are sent
 * together with the saved password to the server, which carries out the appropriate
 * changes to the associated user account on the server side.
 * 
 * If the update is accepted by the server, then the OzApplication saved
 * username/password values are updated along with the user first/last name,
 * and the nearby and user data is reloaded.
 * 
 * @see		AcctUpdateTask
 * @see		AcctUpdateDoer
 */
public class SettingsAcctInfoEditActivity extends Activity implements AcctUpdateTask.AcctUpdateDoer {

	private String firstName, lastName, uname, pswd, zip;
	private Integer bday_mn = 0, bday_mn_pos = 0, bday_yr = 0, bday_yr_pos = 0;
	private String gender, maritalStatus;
	private Integer gender_pos = 0, marital_pos = 0;
	private EditText firstNameEntry, lastNameEntry, emailEntry, zipEntry;
	private Spinner monSpinner, yearSpinner, genderSpinner, maritalSpinner;
	private Button editSaveButton, homeBtn;
	private Context context;
	private String fb_id, fb_token;
	private OzApplication app;
	private ProgressDialog progressDialog;
	private AlertDialog tryAgainDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this;
        app = (OzApplication)getApplication();
        
        // setting the previous saved user account info to the account UI
        SharedPreferences sharedPref = getSharedPreferences(OzApplication.APPLICATION_PREFS, Context.MODE_PRIVATE);
        String cloudString = sharedPref.getString("value_cloud", "");
        OzJsonParser jsonParser = new OzJsonParser(cloudString);
    	try {
    		// setting the first and last name
			String name = jsonParser.parseNameOfUser();
			// No saved account yet (null name) is handled as a parse failure; a name with no
			// space is all first name.
			if (name == null) throw new OzApplication.OzAPIException();
			firstName = name.indexOf(' ') < 0 ? name : name.substring(0, name.indexOf(' ', 0));
			// The last name keeps the leading space, e.g. "Ann Lee" gives "Ann" and " Lee"; the
			// Save path trims it before sending.
			lastName = name.substring(firstName.length(), name.length());
			
			// setting the associated zipcode
			zip = jsonParser.parseZipcodeOfUser();
			
			// setting the birthdate month and year spinners
			int[] bday = jsonParser.parseBirthdayOfUser();
			// The month number doubles as the spinner position, so month_array must keep a
			// placeholder at position 0 and months 1 to 12 after it.
			bday_mn = bday[0]; bday_mn_pos = bday_mn;
			bday_yr = bday[1]; 
			// using bday_yr_pos is only meant for use when updating spinners
			// TODO: the following may be a little too hackish...
			final String bday_yr_string = Integer.toString(bday_yr);
			String[] years = getResources().getStringArray(R.array.year_array);
			int u = 0;
			for (String year_str : years) {
				// Matches the first year entry that begins with the birth year, e.g. 1984 matches
				// "1984"; bday_yr_pos stays at the placeholder 0 if none does.
				if (year_str.indexOf(bday_yr_string) == 0) {
					bday_yr_pos = u;
					break;
				}
				u++;
			}
			// Falls back to the placeholder position 0 when the saved year is not in year_array,
			// since setSelection cannot take null.
			if (bday_yr_pos == null) bday_yr_pos = 0;
			
			// setting the gender spinner
			gender = jsonParser.parseGenderOfUser();
			// An empty gender becomes "-" so substring(0, 1) below has a character to read;
			// gender_array presumably starts with an entry beginning with "-".
			if (gender.length() == 0) gender = "-";
			// using gender_pos is only meant for use when updating spinners
			// TODO: the following may be a little too hackish...
			String[] genders = getResources().getStringArray(R.array.gender_array);
			u = 0;
			for (String gend_str : genders) {
				// Only the first letter is compared, upper-cased, e.g. "m" matches an entry
				// starting with "M"; with no match gender_pos stays at the placeholder 0.
				if (gend_str.startsWith(gender.substring(0, 1).toUpperCase(Locale.US))) {
					gender_pos = u;
					break;
				}
				u++;
			}
			
			// setting the marital status spinner
			maritalStatus = jsonParser.parseMaritalOfUser();
			// using marital_pos is only meant for use when updating spinners
			// the following may be a little too hackish...
			if (maritalStatus.length() == 0 || maritalStatus.matches("null")) maritalStatus = "-";
			String[] maritals = getResources().getStringArray(R.array.marital_array);
			u = 0;
			for (String marital_str : maritals) {
				// Compared case-sensitively on the first letter, unlike gender; two marital
				// entries sharing a first letter resolve to the earlier one.
				if (marital_str.startsWith(maritalStatus.substring(0, 1))) {
					marital_pos = u;
					break;
				}
				u++;
			}
			
    	} catch (OzApplication.OzAPIException e) {
			// On a parse failure the fields set so far are kept; the spinners and birthday not yet
			// set stay at the placeholder 0.
			e.printStackTrace();
		}
    	
    	// getting the user account info -- uname, pwd in particular
        uname = sharedPref.getString("uname", "");
        // The password is stored encoded and decoded here because AcctUpdateTask and
        // setAuthorizedUser take the plain value.
        pswd = app.decode(sharedPref.getString("pword", "{}"));
        // and for the update post, the fb_id and fb_token
        fb_id = sharedPref.getString(OzApplication.FBID, "");
        fb_token = sharedPref.getString("fb_token", "");
        
    	// The layout is set only after all saved values are parsed, and the views are looked up
    	// after it, so findViewById has something to find.
    	setContentView(R.layout.acct_info);
    	
    	progressDialog = new ProgressDialog(this);
    	// One dialog is reused for every validation error; only its message changes before each
    	// show().
    	tryAgainDialog = new AlertDialog.Builder(context)
    	.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dlg, int num) {
    			// always just close the dialog
    			dlg.dismiss();
    		}
    	}).create();
    	
    	// home button listener
		homeBtn = (Button)findViewById(R.id.home_button);
        homeBtn.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		// just finish the activity!
        		finish();
        	}
        });
        
        // wooo initialize all fields and spinners
        // first name
        firstNameEntry = (EditText)findViewById(R.id.first_name_entry);
        firstNameEntry.setText(firstName);
        firstNameEntry.setEnabled(false);
        firstNameEntry.setFocusableInTouchMode(false);
        
        // last name
        lastNameEntry = (EditText)findViewById(R.id.last_name_entry);
        lastNameEntry.setText(lastName);
        lastNameEntry.setEnabled(false);
        lastNameEntry.setFocusableInTouchMode(false);
        
        // email/uname
        emailEntry = (EditText)findViewById(R.id.email_entry);
        emailEntry.setText(uname);
        emailEntry.setEnabled(false);
        emailEntry.setFocusableInTouchMode(false);
        
        // zip
        zipEntry = (EditText)findViewById(R.id.zip_entry);
        zipEntry.setText(zip);
        zipEntry.setEnabled(false);
        zipEntry.setFocusableInTouchMode(false);
        
        // setting the spinners to have appropriate values
        // month spinner
        monSpinner = (Spinner)findViewById(R.id.month_spinner);
        // All fields start disabled and become editable only after Edit is pressed.
        monSpinner.setSelection(bday_mn_pos);
        monSpinner.setEnabled(false);
        monSpinner.setFocusableInTouchMode(false);
        // year spinner
        yearSpinner = (Spinner)findViewById(R.id.year_spinner);
        yearSpinner.setSelection(bday_yr_pos);
        yearSpinner.setEnabled(false);
        yearSpinner.setFocusableInTouchMode(false);
        // gender spinner
        genderSpinner = (Spinner)findViewById(R.id.gender_spinner);
        genderSpinner.setSelection(gender_pos);
        genderSpinner.setEnabled(false);
        genderSpinner.setFocusableInTouchMode(false);
        // marital status spinner
        maritalSpinner = (Spinner)findViewById(R.id.marital_spinner);
        maritalSpinner.setSelection(marital_pos);
        maritalSpinner.setEnabled(false);
        maritalSpinner.setFocusableInTouchMode(false);
        
        // the Edit/Save button
        editSaveButton = (Button)findViewById(R.id.edit_save_button);
        editSaveButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		// if the "Edit" button is "pressed", then enable the fields & spinners for user's edit
        		if (editSaveButton.getText().toString().equals("Edit")) {
        			editSaveButton.setText(getString(R.string.save));
        			firstNameEntry.setEnabled(true);
        			firstNameEntry.setFocusableInTouchMode(true);
        			lastNameEntry.setEnabled(true);
        			lastNameEntry.setFocusableInTouchMode(true);
        			emailEntry.setEnabled(true);
        			emailEntry.setFocusableInTouchMode(true);
        			zipEntry.setEnabled(true);
        			zipEntry.setFocusableInTouchMode(true);
        			monSpinner.setEnabled(true);
        			monSpinner.setFocusableInTouchMode(true);
        			// Listeners are attached only in edit mode, so programmatic selections made in
        			// onCreate do not overwrite the parsed values.
        			monSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        				@Override
        				public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        					// -- month spinner position is used directly as the month number
        					bday_mn = pos;
        				}
        				@Override
        				public void onNothingSelected(AdapterView<?> arg0) {}
        			});
        			yearSpinner.setEnabled(true);
        			yearSpinner.setFocusableInTouchMode(true);
        			yearSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        				@Override
        				public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        					// -- year spinner gives you the position as int, which is converted into an actual year
        					if (pos != 0) {
            					String[] yearArray = getResources().getStringArray(R.array.year_array);
            					String year = yearArray[pos];
            					bday_yr = Integer.parseInt(year);        						
        					} else bday_yr = pos;
        				}
        				@Override
        				public void onNothingSelected(AdapterView<?> arg0) {}
        			});
        			genderSpinner.setEnabled(true);
        			genderSpinner.setFocusableInTouchMode(true);
        			genderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        				@Override
        				public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        					// Position 1 maps to "m" and any later position to "f", so
        					// gender_array must list male before female after the placeholder.
        					if (pos > 0) gender = pos==1 ? "m" : "f";
        					else gender = "";
        				}
        				@Override
        				public void onNothingSelected(AdapterView<?> arg0) {}
        			});
        			maritalSpinner.setEnabled(true);
        			maritalSpinner.setFocusableInTouchMode(true);
        			maritalSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        				@Override
        				public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        					if (pos > 0) {
        						String[] maritalArray = getResources().getStringArray(R.array.marital_array);
        						// The marital status is sent as the display string from
        						// marital_array, not as a code.
        						maritalStatus = maritalArray[pos];        						
        					} else maritalStatus = "";
        				}
        				@Override
        				public void onNothingSelected(AdapterView<?> arg0) {}
        			});
        		// otherwise, if the Save button is pressed, let the error checking begin!!
        		} else {
        			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        			// get first name
        			firstName = firstNameEntry.getText().toString().trim();
        			// The checks run in order: first name, last name, email, zip, month, year,
        			// age. Only the first failure is reported, and the fields stay editable.
        			if (firstName.length() < 1) {
        				firstNameEntry.requestFocus();
        				inputManager.showSoftInput(firstNameEntry, InputMethodManager.SHOW_IMPLICIT);
        				tryAgainDialog.setMessage(getString(R.string.first_name_error));
        				tryAgainDialog.show();
        			// then get last name
        			} else {
        				lastName = lastNameEntry.getText().toString().trim();
        				if (lastName.length() < 1) {
            				lastNameEntry.requestFocus();
            				inputManager.showSoftInput(lastNameEntry, InputMethodManager.SHOW_IMPLICIT);
            				tryAgainDialog.setMessage(getString(R.string.last_name_error));
            				tryAgainDialog.show();
        				// then get username / email
        				} else {
        					emailEntry.setEnabled(true);
        					emailEntry.setFocusableInTouchMode(true);
        					// The email is not trimmed, unlike the names, so surrounding spaces
        					// reach SigninHelper.
        					uname = emailEntry.getText().toString();
        					SigninHelper signinHelper = new SigninHelper(uname, SigninHelper.ParamType.EMAIL);
        					// check for valid email
        					if (signinHelper.getError()) {
        						emailEntry.requestFocus();
                				inputManager.showSoftInput(emailEntry, InputMethodManager.SHOW_IMPLICIT);
                				tryAgainDialog.setMessage(getString(R.string.enter_email));
                				tryAgainDialog.show();
        					} else {
        						// get zip code
        						zip = zipEntry.getText().toString();
        						// Accepts "12345" or "12345-6789"; matches() requires the whole
        						// string to match.
        						Pattern us_zip_pattern = Pattern.compile("([0-9]{5})|([0-9]{5}-[0-9]{4})");
        						// Accepts six characters alternating letter and digit with no
        						// space, uppercase only, e.g. "K1A0B1"; "K1A 0B1" and lowercase
        						// fail.
        						Pattern ca_zip_pattern = Pattern.compile("([A-Z]{1}[0-9]{1}){3}");
        						Matcher us_match = us_zip_pattern.matcher(zip);
        						Matcher ca_match = ca_zip_pattern.matcher(zip);
        						// check for valid zip code
        						if (!us_match.matches() && !ca_match.matches()) {
        							zipEntry.requestFocus();
                    				inputManager.showSoftInput(zipEntry, InputMethodManager.SHOW_IMPLICIT);
                    				tryAgainDialog.setMessage(getString(R.string.zip_error));
                    				tryAgainDialog.show();
        						// check for all spinner selections
        						} else {
        							if (bday_mn == 0) {
        								// Resets the spinner to the saved position so the user
        								// sees the last valid value when retrying.
        								monSpinner.setSelection(bday_mn_pos);
        								monSpinner.requestFocus();
        								tryAgainDialog.setMessage(getString(R.string.bday_error));
                    					tryAgainDialog.show();
        							} else if (bday_yr == 0) {
        								yearSpinner.setSelection(bday_yr_pos);
        								yearSpinner.requestFocus();
        								tryAgainDialog.setMessage(getString(R.string.bday_error));
                    					tryAgainDialog.show();
        							} else {
        								// years older at least 5 years??
        								SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
        								// The current year comes from the device clock, so a wrong
        								// clock shifts the age check.
        								int curentYear = Integer.parseInt(sdf.format(new Date(System.currentTimeMillis())));
        								// Only years are compared, so someone born late in a year
        								// passes a year early; e.g. 2020 - 2015 = 5 passes.
        								if (((curentYear - bday_yr) < 5)) {
        									yearSpinner.setSelection(bday_yr_pos);
        									yearSpinner.requestFocus();
        									tryAgainDialog.setMessage(getString(R.string.less_than_5));
                        					tryAgainDialog.show();
        								//ACCOUNT UPDATE POST HERE
        								} else {
        									// wooo! hide all fields and spinners and halt any keyboards
        									// first name
        									inputManager.hideSoftInputFromWindow(firstNameEntry.getWindowToken(), 0);
        									// Everything is locked again before the request, so
        									// values cannot change while the task runs with the
        									// copies passed to it.
        									firstNameEntry.setFocusable(false);
        									firstNameEntry.setFocusableInTouchMode(false);
        									firstNameEntry.setEnabled(false);
        									// last name
        									inputManager.hideSoftInputFromWindow(lastNameEntry.getWindowToken(), 0);
        									lastNameEntry.setFocusable(false);
        									lastNameEntry.setFocusableInTouchMode(false);
        									lastNameEntry.setEnabled(false);
        									// email
        									inputManager.hideSoftInputFromWindow(emailEntry.getWindowToken(), 0);
        									emailEntry.setFocusable(false);
        									emailEntry.setFocusableInTouchMode(false);
        									emailEntry.setEnabled(false);
        									// zipcode
        									inputManager.hideSoftInputFromWindow(zipEntry.getWindowToken(), 0);
        									zipEntry.setFocusable(false);
        									zipEntry.setFocusableInTouchMode(false);
        									zipEntry.setEnabled(false);
        									// month
        									inputManager.hideSoftInputFromWindow(monSpinner.getWindowToken(), 0);
        	    							monSpinner.setFocusable(false);
        	    							monSpinner.setFocusableInTouchMode(false);
        	    							monSpinner.setEnabled(false);
        									// year
        	    							inputManager.hideSoftInputFromWindow(yearSpinner.getWindowToken(), 0);
        	    							yearSpinner.setFocusable(false);
        									yearSpinner.setFocusableInTouchMode(false);
        	    							yearSpinner.setEnabled(false);
        									// gender
        	    							inputManager.hideSoftInputFromWindow(genderSpinner.getWindowToken(), 0);
        									genderSpinner.setFocusable(false);
        									genderSpinner.setFocusableInTouchMode(false);
        									genderSpinner.setEnabled(false);
        									// marital status
        									inputManager.hideSoftInputFromWindow(maritalSpinner.getWindowToken(), 0);
        									maritalSpinner.setFocusable(false);
        									maritalSpinner.setFocusableInTouchMode(false);
        									maritalSpinner.setEnabled(false);
        									
        									progressDialog.setMessage(getString(R.string.please_wait));
        									progressDialog.show();
        									// and boom, the async account update task gets started
        									new AcctUpdateTask((AcctUpdateTask.AcctUpdateDoer)context, 
        											firstName, lastName, uname, pswd, zip, "-".equals(gender) ? "" : gender, 
        											"-".equals(maritalStatus) ? "" : maritalStatus, bday_yr, bday_mn).execute();
        									// The label returns to Edit right away, before the
        									// server answers; a failed update leaves the fields
        									// locked with the rejected values shown.
        									editSaveButton.setText(getString(R.string.edit));
        								}
        							}
        						}
        					}
        				}
        			}
        		}
        	}
        });
    }
    
    /**
	 * 
	 * Called when the async acct update task is completed. If there is no error message,
	 * the saved user account info is updated; otherwise the error message is shown.
	 * 
	 * @param		errorMsg			a String with a completion message
	 */
	public void acctUpdateComplete(String errorMsg) {
		// The dialog is dismissed on both success and error.
		progressDialog.dismiss();
		// AcctUpdateTask finished without an error
		if (errorMsg == null || errorMsg.length() < 1) {

       		// format the user account info for the purpose of saving it
            app.loadNearbyAndUser(uname, pswd);
            // The saved name and credentials change only after the server accepts the update, so a
            // rejected edit leaves the stored account as it was.
            app.setNameOfUser(firstName, lastName);
            // The stored login becomes the new uname, so a changed email changes the username used
            // for later sign-ins.
            app.setAuthorizedUser(uname, pswd, fb_id, fb_token);
            Toast.makeText(this, R.string.successful_acct_update, Toast.LENGTH_LONG).show();
        } else {
        	// show the error message from AcctUpdateTask
        	Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    	}
	}
}
