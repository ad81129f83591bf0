/*
 * Base class for posts that send four named values and get token totals back. doInBackground puts
 * each name/value pair into a JSON body, posts it, and parses the reply with the two response keys
 * chosen by the subclass. A non-null result also updates the application's token counts. Failures
 * are kept in the protected exception field, and the result is left for subclasses to report,
 * since this class adds no onPostExecute.
 */
package com.eldalia.android.ozshop.tasks;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;
import com.eldalia.android.ozshop.other.TokensEtcResult;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class TokensEtcPostTask extends ProxyServer<Void, Void, TokensEtcResult> {

  protected Exception exception;
  private OzApplication app;
  private Object jsonPutValue1;
  private String jsonPutName1;
  private String jsonPutName2;
  private Object jsonPutValue2;
  private String jsonPutName3;
  private Object jsonPutValue3;
  private String jsonPutName4;
  private Object jsonPutValue4;
  private String tokenUpdateKey;
  private String extraKey;

  protected TokensEtcPostTask(ServerRequest serverRequest, Context context,
   String jsonName1, Object jsonValue1, String jsonName2, Object jsonValue2,
   String jsonName3, Object jsonValue3, String jsonName4, Object jsonValue4,
   String tokenUpdateKeyStr, String extraKeyStr) {
    super(serverRequest);
    app = (OzApplication) context.getApplicationContext();
    // Starts as a message-less Exception, so subclasses reading exception.getMessage() get null
    // when every step succeeded.
    exception = new Exception();
    jsonPutName1 = jsonName1;
    jsonPutValue1 = jsonValue1;
    jsonPutName2 = jsonName2;
    jsonPutValue2 = jsonValue2;
    jsonPutName3 = jsonName3;
    jsonPutValue3 = jsonValue3;
    jsonPutName4 = jsonName4;
    jsonPutValue4 = jsonValue4;
    tokenUpdateKey = tokenUpdateKeyStr;
    extraKey = extraKeyStr;
  }

  @Override
  protected TokensEtcResult doInBackground(Void... arg0) {
    JSONObject jsonObj = new JSONObject();
    try {
      // All four pairs are always put. A pair whose value is null is left out of the body, because
      // org.json's put removes the key in that case.
      jsonObj.put(jsonPutName1, jsonPutValue1);
      jsonObj.put(jsonPutName2, jsonPutValue2);
      jsonObj.put(jsonPutName3, jsonPutValue3);
      jsonObj.put(jsonPutName4, jsonPutValue4);
    } catch (JSONException e) {
      exception = e;
      // Returning before setEntity means nothing is posted when a pair cannot be stored.
      return null;
    }
    setEntity(jsonObj.toString());

    try {
      OzJsonParser parser = new OzJsonParser(httpPost());
      // tokenUpdateKey and extraKey name the reply fields that parseTokensEtc reads, just as
      // ShareOfferTask passes "trinkets_awarded" and "friends_shared_with".
      TokensEtcResult result 
       = parser.parseTokensEtc(tokenUpdateKey, extraKey);
      if (result!=null) {
        app.setTokens(result.availableTokens, result.lifetimeTotalTokens);
      }
      return result;
    } catch (UnsupportedEncodingException e) {
      exception = e;
    } catch (ClientProtocolException e) {
      exception = e;
    } catch (OzApplication.OzAPIException e) {
      exception = e;
    }
    // Reached only after a caught exception, so a null result always has a non-default exception
    // beside it.
    return null;
  }
}
