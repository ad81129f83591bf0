/*
 * Runs the account sign-up screen: it collects name, email, password, postal code, birthday,
 * gender and marital status, checks them when the sign-up button is pressed, and hands them to a
 * SignupTask. When the application holds a Facebook user, onCreate fills in the fields Facebook
 * supplies and hides most of the controls it filled. It also keeps the Facebook id and token to
 * send along. The Facebook prefill and the spinner listeners write shared fields (bday_mn,
 * bday_yr, gender, maritalStatus) that the button handler reads when it checks the form.
 * signupComplete stores the new user in the application on success and shows a dialog whose OK
 * closes the screen with result 2, while lifecycle calls are passed on to the FaceBookActions
 * helper.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.other.FaceBookActions;
import com.eldalia.android.ozshop.other.SigninHelper;
import com.eldalia.android.ozshop.tasks.SignupTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends Activity implements FaceBookActions.FBActionResponse, SignupTask.SignupDoer  {
	
	private Context context;
	private Button signupButton;
	private Button haveAcctButton;
	private EditText firstNameEntry;
	private EditText lastNameEntry;
	private EditText emailEntry;
	private EditText pswdEntry;
	private EditText confirmPswdEntry;
	private EditText zipEntry;
	private Spinner monSpinner;
	private Spinner yearSpinner;
	private Spinner genderSpinner;
	private Spinner maritalSpinner;
	/**
	 * Birth month (1–12) and year, where 0 in either means unset and the sign-up check refuses it;
	 * filled from Facebook's birthday or from the spinners.
	 */
	private Integer bday_mn,bday_yr;
	private AlertDialog tryAgainDialog;
	private AlertDialog signupDialog;
	private String eaddr;
	private String pswd;
	private	String firstname;
	private String lastname;
	private String zip;
	/**
	 * Stays empty unless a Facebook user was present in onCreate, so a plain sign-up sends an
	 * empty id and token.
	 */
	private String fb_id = "";;
	private String fb_token ="";
	private String userFBToken;
	private String maritalStatus;
	private String gender;
	private TextView termsConditions;
	private TextView privacyPolicy;
	private ProgressDialog progressDialog;
	private OzApplication app;
	private GraphUser userFB;
	/**
	 * Set only by a successful signupComplete; the sign-up dialog's OK finishes the screen only
	 * when it is true, so after a failure the form stays open for another try.
	 */
	private boolean successfulSignup;
	private InputMethodManager imm;
    public FaceBookActions fbActions;
    /**
     * Holds the last exception caught while reading Facebook profile fields; it is only written in
     * this class.
     */
    Exception err;
	/**
	 * Each flag is true when Facebook left that field empty, so its control stays on screen;
	 * onResume and the zip focus chain read them.
	 */
	boolean firstNameVisible = false;
	boolean lastNameVisible = false;
	boolean genderVisible = false;
	boolean relationshipVisible = false;
	boolean birthdayVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = (OzApplication) getApplication();
    	// Helper class to handle Facebook UI        
        fbActions = new FaceBookActions(this,savedInstanceState,this);
        userFB = app.getFBUser();
        userFBToken = app.getFBUserToken();
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		setContentView(R.layout.signup_screen);
		progressDialog = new ProgressDialog(this);
		tryAgainDialog = new AlertDialog.Builder(context)
    	.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int num) {
                dlg.dismiss();                
            }
		})
		.create();		
		signupDialog = new AlertDialog.Builder(context)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int num) {
                dlg.dismiss();
                if(successfulSignup){
                	// Result code 2 reports a completed sign-up to the activity that started this
                	// one.
                	setResult(2);
                	finish();
                }
            }
		})
		.create();			
    	final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
		firstNameEntry = (EditText)findViewById(R.id.first_name_entry);
		lastNameEntry = (EditText)findViewById(R.id.last_name_entry);
		emailEntry = (EditText)findViewById(R.id.email_entry);
		pswdEntry = (EditText)findViewById(R.id.pswd_entry);
		confirmPswdEntry = (EditText)findViewById(R.id.confirm_pswd_entry);
		zipEntry = (EditText)findViewById(R.id.zip_entry);
		monSpinner = (Spinner)findViewById(R.id.month_spinner);
		yearSpinner = (Spinner)findViewById(R.id.year_spinner);
		genderSpinner = (Spinner)findViewById(R.id.gender_spinner);
		maritalSpinner = (Spinner)findViewById(R.id.marital_spinner);
        // With a Facebook user, each field Facebook supplies is copied in and its control hidden;
        // a field it leaves blank keeps its control and sets the matching visibility flag.
        if(userFB != null){
        	String fnameFB = userFB.getFirstName();
        	if((fnameFB!=null)&&(fnameFB.length()>0)){
        		firstname = fnameFB;
        		firstNameEntry.setText(firstname);
        		firstNameEntry.setVisibility(View.GONE);
        	}
        	else firstNameVisible = true;
        	String lnameFB = userFB.getLastName();
        	if((lnameFB!=null)&&(lnameFB.length()>0)){
        		lastname = lnameFB;
        		lastNameEntry.setText(lastname);
        		lastNameEntry.setVisibility(View.GONE);
        	}
        	else lastNameVisible = true;
        	try{
	        	// A missing or failing lookup is caught; the email box is never hidden, so the
	        	// user can still type an address.
	        	String emailFB = userFB.asMap().get("email").toString();
	        	if((emailFB!=null)&&(emailFB.length()>0))emailEntry.setText(emailFB);
        	}catch(Exception e){err = e;}
        	try{
	        	String genderFB = userFB.asMap().get("gender").toString();
	        	if(genderFB.length()>0){
	        		// Only the first letter is kept, so "male" becomes "m", which matches the
	        		// letter the gender spinner sets.
	        		gender = genderFB.substring(0, 1);
	        		findViewById(R.id.gender_title).setVisibility(View.GONE);
	        		genderSpinner.setVisibility(View.GONE);
	        	}
        	}catch(Exception e){err = e;genderVisible = true;}
        	try{
	        	String relationshipFB = userFB.asMap().get("relationship_status").toString();
	        	if(relationshipFB.length()>0){
	        		maritalStatus = mapRelationship(relationshipFB);
	        		findViewById(R.id.marital_title).setVisibility(View.GONE);
	        		maritalSpinner.setVisibility(View.GONE);
	        	}
        	}catch(Exception e){err = e;relationshipVisible = true;}
        	String birthDayFB = userFB.getBirthday();
        	if((birthDayFB!=null)&&(birthDayFB.length()>=10)){
        		// Facebook's birthday is read by fixed offsets: characters 0–1 are the month and
        		// 6–9 the year, so "07/14/1985" gives month 7 and year 1985. A birthday shared
        		// without its year ("07/14") or month and day ("1985") is left to the spinners.
        		bday_mn = Integer.parseInt(birthDayFB.substring(0,2));
        		bday_yr = Integer.parseInt(birthDayFB.substring(6,10));
        		findViewById(R.id.birthday_title).setVisibility(View.GONE);
        		monSpinner.setVisibility(View.GONE);
        		yearSpinner.setVisibility(View.GONE);
        	}
        	else birthdayVisible = true;
        	// With the birthday hidden, the zip field's next focus skips to the first spinner
        	// still shown; when none is left, the keyboard shows Done instead.
        	if(!birthdayVisible){
	        	if(genderVisible){
	        		zipEntry.setNextFocusDownId(R.id.gender_spinner);
	        	}else if(this.relationshipVisible){
	        		zipEntry.setNextFocusDownId(R.id.marital_spinner);
	        	}else{
					zipEntry.setNextFocusDownId(View.NO_ID);
					zipEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
        	}
        	// Kept so the sign-up request and the stored login carry the Facebook identity.
        	fb_id = userFB.getId();
        	fb_token = userFBToken;
        }        

		// Making the spinners focusable lets requestFocus land on them when a check fails, and
		// lets the month pick move focus on to the year.
		monSpinner.setFocusable(true);
		monSpinner.setFocusableInTouchMode(true);
		monSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View view,
                    int pos, long id) {
            	// The position is used as the month number, so position 0 is the unset entry
            	// checked at signup, and positions 1–12 must be the months in order. A hidden
            	// spinner leaves the birthday that Facebook gave.
            	if(monSpinner.getVisibility() != View.VISIBLE) return;
            	bday_mn = pos;
            	yearSpinner.requestFocus();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing.
            }
        });		
		yearSpinner.setFocusable(true);
		yearSpinner.setFocusableInTouchMode(true);
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View view,
                    int pos, long id) {            	
            	if(yearSpinner.getVisibility() != View.VISIBLE) return;
            	// Position 0 is the unset entry and gives 0. Any other position indexes
            	// year_array, whose entries must parse as whole numbers.
            	if(pos != 0){
            		String[] yearArray = getResources().getStringArray(R.array.year_array);
            		String year =  yearArray[pos];
            		bday_yr = Integer.parseInt(year);
            	}
            	else bday_yr = 0;
            	// Clearing focus and hiding the keyboard ends birthday entry once a year is
            	// chosen.
            	yearSpinner.clearFocus();
        		inputMethodManager.hideSoftInputFromWindow(
        				((Activity) context).getCurrentFocus()
                                .getWindowToken(), 0);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing.
            }
        });		
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View view,
                    int pos, long id) {
            	// Position 1 gives "m" and any later position gives "f"; position 0 sets it to an
            	// empty string.
            	if(pos > 0){
            		gender = pos == 1 ? "m" : "f";
            	}
            	else gender = "";            	
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing.
            }
        });		
		maritalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View view,
                    int pos, long id) {
            	// The chosen label itself becomes the value sent, so the marital_array entries
            	// after position 0 are what the sign-up carries.
            	if(pos > 0){
            		String[] maritalArray = getResources().getStringArray(R.array.marital_array);
            		maritalStatus =  maritalArray[pos];
            	}
            	else maritalStatus = "";            	
            }

			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing.
			}
        });
		
		
		termsConditions = (TextView)findViewById(R.id.terms_conditions);
		termsConditions.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent termsIntent = new Intent(context,TermsDocActivity.class);
				// Both document screens are opened with OzState.SIGNUP under this same key.
				termsIntent.putExtra("com.eldalia.android.ozshop.OzState", OzApplication.OzState.SIGNUP);
				startActivity(termsIntent);
			}
			
		});
		
		privacyPolicy = (TextView)findViewById(R.id.privacy_policy);
		privacyPolicy.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent privacyIntent = new Intent(context,PrivacyDocActivity.class);
				privacyIntent.putExtra("com.eldalia.android.ozshop.OzState", OzApplication.OzState.SIGNUP);
				startActivity(privacyIntent);
			}
			
		});
		
		signupButton = (Button)findViewById(R.id.signup_btn);
		signupButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each check shows the retry dialog, resets both birthday spinners (a birthday
				// from Facebook stays), focuses the failing field and returns. The task starts
				// only when every check passes, in this order.
				firstname = firstNameEntry.getText().toString().trim();
				if(firstname.length()<1){
					tryAgainDialog.setMessage(getString(R.string.first_name_error));
					tryAgainDialog.show();					
					monSpinner.setSelection(0);
					yearSpinner.setSelection(0);					
					firstNameEntry.requestFocus();	
					inputMethodManager.showSoftInput(firstNameEntry, InputMethodManager.SHOW_IMPLICIT);
					return;
				}
				else lastname = lastNameEntry.getText().toString().trim();
				if(lastname.length()<1){
					tryAgainDialog.setMessage(getString(R.string.last_name_error));
					tryAgainDialog.show();					
					monSpinner.setSelection(0);
					yearSpinner.setSelection(0);					
					lastNameEntry.requestFocus();	
	        	    inputMethodManager.showSoftInput(lastNameEntry, InputMethodManager.SHOW_IMPLICIT);
					return;
				}
				else{
					eaddr = emailEntry.getText().toString();
					// SigninHelper checks the text for the given type and reports a failure
					// through getError.
					SigninHelper si = new SigninHelper(eaddr,SigninHelper.ParamType.EMAIL);
					if(si.getError()){
						tryAgainDialog.setMessage(getString(R.string.enter_email));
						tryAgainDialog.show();
						monSpinner.setSelection(0);
						yearSpinner.setSelection(0);						
						emailEntry.requestFocus();	
		        	    inputMethodManager.showSoftInput(emailEntry, InputMethodManager.SHOW_IMPLICIT);
						return;
					}
					else{
						pswd = pswdEntry.getText().toString();
						si = new SigninHelper(pswd,SigninHelper.ParamType.PSWD);
						if(si.getError()){
							tryAgainDialog.setMessage(getString(R.string.enter_pswd));
							tryAgainDialog.show();
							monSpinner.setSelection(0);
							yearSpinner.setSelection(0);							
							pswdEntry.requestFocus();	
			        	    inputMethodManager.showSoftInput(pswdEntry, InputMethodManager.SHOW_IMPLICIT);
							return;
						}
						else{
	    					String cpswd = confirmPswdEntry.getText().toString();
	    					if(!pswd.equals(cpswd)){
								tryAgainDialog.setMessage(getString(R.string.pswds_no_match));
								tryAgainDialog.show();
								monSpinner.setSelection(0);
								yearSpinner.setSelection(0);								
								confirmPswdEntry.requestFocus();	
				        	    inputMethodManager.showSoftInput(confirmPswdEntry, InputMethodManager.SHOW_IMPLICIT);
								return;
	    					}
	    					else{
	    						zip = zipEntry.getText().toString();
		        				// Accepts five digits, five digits plus a hyphen and four more, or
		        				// six characters alternating uppercase letter and digit such as
		        				// "A1B2C3". matches() needs the whole string, so a space or a
		        				// lowercase letter fails.
		        				Pattern pUS = Pattern.compile("([0-9]{5})|([0-9]{5}-[0-9]{4})");
		        				Pattern pCN = Pattern.compile("([A-Z]{1}[0-9]{1}){3}");
		        				Matcher mUS = pUS.matcher(zip);
		        				Matcher mCN = pCN.matcher(zip);
		        				if(!(mUS.matches() || mCN.matches())){
		        					tryAgainDialog.setMessage(getString(R.string.zip_error));
									tryAgainDialog.show();
									monSpinner.setSelection(0);
									yearSpinner.setSelection(0);									
									zipEntry.requestFocus();	
					        	    inputMethodManager.showSoftInput(zipEntry, InputMethodManager.SHOW_IMPLICIT);
	    						return;
		        				}
		        				else if((bday_mn == 0)||(bday_yr == 0)){
		        					tryAgainDialog.setMessage(getString(R.string.bday_error));
									tryAgainDialog.show();
									if(bday_mn == 0){
										monSpinner.requestFocus();	
						        	    inputMethodManager.showSoftInput(monSpinner, InputMethodManager.SHOW_IMPLICIT);
									}
									else{
										yearSpinner.requestFocus();	
						        	    inputMethodManager.showSoftInput(yearSpinner, InputMethodManager.SHOW_IMPLICIT);
									}
		        					return;
		        				} else {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy",Locale.US);
									// The current year comes from formatting today's date with the
									// pattern yyyy. A birth year four years back gives 4 and is
									// refused, while one five years back gives 5 and passes.
									int curentYear = Integer.parseInt(sdf.format(new Date(System.currentTimeMillis())));
		        					if(curentYear - bday_yr < 5){
			        					tryAgainDialog.setMessage(getString(R.string.less_than_5));
										tryAgainDialog.show();
										yearSpinner.requestFocus();	
						        	    inputMethodManager.showSoftInput(yearSpinner, InputMethodManager.SHOW_IMPLICIT);
			        					return;
		        					}
		        					else{
			        					progressDialog.setMessage(getString(R.string.please_wait));
			        					progressDialog.show();
			        					// This activity is passed as the SignupDoer, and its
			        					// signupComplete dismisses this progress dialog.
			        					new SignupTask((SignupTask.SignupDoer) context,firstname,lastname,eaddr,pswd,zip,
												gender,maritalStatus,bday_yr,bday_mn,fb_id,fb_token)
			        							.execute();	        					
		        					}
		        				}
	    					}
						}
					}
				}								
			}
			
		});		
		haveAcctButton = (Button)findViewById(R.id.have_acct_btn);
		haveAcctButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Finishing here removes the sign-up screen, so going back from sign-in does not
				// return to it.
				startActivity(new Intent(context,SigninActivity.class));
				finish();
			}
			
		});		
	}
    @Override
	public void onResume() {
    	super.onResume();

    	// only open keyboard if there is no keyboard attached
    	if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
    		// add delay because if not some times it doesn't open

    		// Put focus on the first available control
    		EditText fieldEntry;
    		// Picks the first name when there is no Facebook user or Facebook gave none, then the
    		// last name, else the email, which is never hidden.
    		if(firstNameVisible || userFB == null)
    			fieldEntry = firstNameEntry;
    		else if(lastNameVisible)
    			fieldEntry = lastNameEntry;
    		else fieldEntry = emailEntry;
    		fieldEntry.requestFocus();
			final EditText text = fieldEntry;
    		final Runnable runnable = new Runnable () {
    			public void run () {
    				imm.showSoftInput(text, 0);
    			}
    		};
    		// 1000 ms after focus is set.
    		text.postDelayed (runnable, 1000);
    	}
	    fbActions.onResume();
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    fbActions.onPause();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    fbActions.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results of activities started by the Facebook helper are passed back to it; super is not
	    // called here.
	    fbActions.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       
       
        // Whichever way the hardware keyboard state changes, the soft keyboard's shown state is
        // flipped.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
        	imm.toggleSoftInput(0, 0);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
        	imm.toggleSoftInput(0, 0);
        }
    }
    /**
     * These three callbacks are required by FaceBookActions.FBActionResponse and do nothing on
     * this screen.
     */
    @Override
	public void updateUI(FaceBookActions.LogInID callerId) {
	}
	@Override
	public void showPublishResult(String alertMessage) {
	}
	@Override
	public void userFriends(List<GraphUser> users) {
	}
	
	@Override
	public void signupComplete(String errorMsg) {
		progressDialog.dismiss();
		// A null or empty message means success. The application then loads user data and stores
		// the name and credentials along with any Facebook id and token, and "EMAIL" in the
		// success text is replaced by the address.
		if(errorMsg == null || errorMsg.length()<1){
			app.loadNearbyAndUser(eaddr, pswd);
			app.setNameOfUser(firstname, lastname);
			app.setAuthorizedUser(eaddr, pswd, fb_id, fb_token);
			String alertSuccess = getString(R.string.successful_signed_up)
					.replace("EMAIL", eaddr);
			signupDialog.setMessage(alertSuccess);
			successfulSignup = true;
		}else{
			// A message containing "Duplicate" is swapped for the duplicate Facebook id text; any
			// other error is shown as received.
			if(errorMsg.contains("Duplicate"))
				errorMsg = context.getString(R.string.dupFacebookID);
			signupDialog.setMessage(errorMsg);
		}
		// Skipped when the activity is already finishing, for example after back was pressed while
		// the task ran.
		if(!isFinishing())signupDialog.show();
	}
	/**
	 * Maps a Facebook relationship status to Single, In a Relationship or Married. It finds the
	 * status's position in relArrayFB and reads the same position of relStatusArray, so both
	 * arrays must keep the same length and order; "Engaged" at position 2 gives "In a
	 * Relationship". The match is exact and case-sensitive.
	 */
	private String mapRelationship(String relFB){
		String[] relArrayFB = {"Single","In a relationship","Engaged","Married","It's complicated","In an open relationship","Widowed","Separated","Divorced","In a civil union","In a domestic partnership"};
		String[] relStatusArray = {"Single","In a Relationship","In a Relationship","Married","In a Relationship","In a Relationship","Single","In a Relationship","Single","In a Relationship","In a Relationship"};
		int i = 0;
		for(String relStr : relArrayFB){
			if(relStr.equals(relFB))break;
			else i++;
		}
		// With no match, i reaches the array length and becomes -1, so the read below throws. The
		// caller's catch then keeps the marital spinner shown.
		if(i == relArrayFB.length)i=-1;
		return relStatusArray[i];
	}
	@Override
	public void onBackPressed(){
		// An open Facebook session is logged out and the application's Facebook user is cleared
		// with an empty token, so backing out abandons a Facebook sign-up.
		if(fbActions.sessionOpened()){
			fbActions.logOutFB();
			app.setFBUser(null, "");
		}
		finish();
	}
}
