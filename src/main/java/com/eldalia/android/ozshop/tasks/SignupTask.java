/*
 * Registers a new account. The constructor stores the profile values, and doInBackground writes
 * them into a JSON object under the server's field names, posts it, and checks the reply for
 * errors. Any JSON, encoding, protocol or API exception is kept, and onPostExecute hands its
 * message, or null on success, to signupComplete.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupTask extends ProxyServer<Void, Void, Void> {
  
  public interface SignupDoer {
    public void signupComplete(String exMsg);
  }
  
  private SignupDoer responder = null;
  private String fname;
  private String lname;
  private String emailAddress;
  private String pswd;
  private String zip;
  private String sex;
  private String marital;
  /**
   * The birth year and month are boxed so they can be null. org.json's put with a null value
   * removes the key, so a null field is left out of the body instead of being sent as null.
   */
  private Integer bday_yr;
  private Integer bday_mn;
  private String fb_id;
  private String fb_token;
  private Exception exception;

  public SignupTask(SignupDoer responder,
   String firstNameStr, String lastNameStr, String emailAddr, String password,
   String zipCodeStr, String sexStr, String maritalStatusStr, Integer birthYear,
   Integer birthMonth, String fbID, String fbToken) {
    super(ServerRequest.SIGNUP);
    this.responder = responder;
    this.fname = firstNameStr;
    this.lname = lastNameStr;
    this.emailAddress = emailAddr;
    this.pswd = password;
    this.zip = zipCodeStr;
    this.sex = sexStr;
    this.marital = maritalStatusStr;
    this.bday_yr = birthYear;
    this.bday_mn = birthMonth;
    this.fb_id = fbID;
    this.fb_token = fbToken;
    // Stays message-less unless a later step replaces it, which is how onPostExecute tells success
    // from failure.
    this.exception = new Exception();
  }

  @Override
  protected Void doInBackground(Void... arg0) {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("fname", fname);
      jsonObj.put("lname", lname);
      jsonObj.put("email_address", emailAddress);
      jsonObj.put("password", pswd);
      jsonObj.put("zipcode", zip);
      jsonObj.put("sex", sex);
      jsonObj.put("marital_status", marital);
      jsonObj.put("birthyear", bday_yr);
      jsonObj.put("birthmonth", bday_mn);
      jsonObj.put("fb_id", fb_id);
      jsonObj.put("fb_auth", fb_token);
    } catch (JSONException e) {
      exception = e;
      // No request is sent if the body cannot be built, and the JSON error message reaches the
      // responder.
      return null;
    }
    setEntity(jsonObj.toString());
    try {
      OzJsonParser parser = new OzJsonParser(httpPost());
      parser.parseJsonErrors();
    } catch (UnsupportedEncodingException e) {
      exception = e;
    } catch (ClientProtocolException e) {
      exception = e;
    } catch (OzApplication.OzAPIException e) {
      exception = e;
    }
    return null;
  }

  @Override
  public void onPostExecute(Void v) {
    super.onPostExecute(v);
    // Both branches pass the same value, so the responder gets null on success and the exception
    // text otherwise.
    if (exception.getMessage() == null) {
      responder.signupComplete(null);
    } else {
      responder.signupComplete(exception.getMessage());
    }
  }
}
