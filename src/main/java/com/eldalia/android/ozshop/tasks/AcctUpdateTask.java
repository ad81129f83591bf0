/*
 * Posts the user's edited account details as one JSON object and reports the result to an
 * AcctUpdateDoer. The details are name, email, password, zip code, sex, marital status, and birth
 * year and month. doInBackground builds the body, sends it and checks the reply for errors, and
 * each caught failure overwrites the exception field. onPostExecute runs afterwards on the UI
 * thread and hands the responder null when no failure was recorded, or else the failure's message.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AcctUpdateTask extends ProxyServer<Void, Void, Void> {

    public interface AcctUpdateDoer {
        void acctUpdateComplete(String errorMessage);
    }

    private AcctUpdateDoer responder;
    private Exception exception;
    private String fname, lname, emailAddress, pswd, zip, sex, marital;
    private Integer bday_yr, bday_mn;

    public AcctUpdateTask(AcctUpdateDoer doer, String firstNameStr, String lastNameStr, String emailAddr, String password, String zipCodeStr, String sexStr, String maritalStatusStr, Integer birthYear, Integer birthMonth) {
        super(ServerRequest.ACCT_UPDATE);
        responder = doer;
        fname = firstNameStr;
        lname = lastNameStr;
        emailAddress = emailAddr;
        pswd = password;
        zip = zipCodeStr;
        sex = sexStr;
        marital = maritalStatusStr;
        bday_yr = birthYear;
        bday_mn = birthMonth;
        // Placeholder with a null message; it stands for success unless doInBackground replaces
        // it.
        exception = new Exception();
    }

    protected Void doInBackground(Void... unused) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("fname", fname);
            jsonObj.put("lname", lname);
            jsonObj.put("email_address", emailAddress);
            jsonObj.put("password", pswd);
            jsonObj.put("zipcode", zip);
            jsonObj.put("sex", sex);
            jsonObj.put("marital_status", marital);
            // Integer values go in as JSON numbers. A null birth year or month makes
            // JSONObject.put remove the key, so that field is left out of the body; the same holds
            // for any null string above.
            jsonObj.put("birthyear", bday_yr);
            jsonObj.put("birthmonth", bday_mn);
        } catch(JSONException jsone) {
            exception = jsone;
            return null;
        }

        String jsonString = jsonObj.toString();
        setEntity(jsonString);

        try {
            String result = httpPost();
            OzJsonParser parser = new OzJsonParser(result);
            parser.parseJsonErrors();

        } catch (UnsupportedEncodingException usee) {
            exception = usee;
        } catch (ClientProtocolException cpe) {
            exception = cpe;
        } catch (OzApplication.OzAPIException e) {
            exception = e;
        }

        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // Both branches pass the same value as getMessage(); the split only spells out that a null
        // message means success.
        if (exception.getMessage() == null) {
            responder.acctUpdateComplete(null);
        }
        else {
            responder.acctUpdateComplete(exception.getMessage());
        }
    }

}
