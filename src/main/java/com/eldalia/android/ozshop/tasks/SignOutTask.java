/*
 * Sends the sign-out request on a background thread and reports the outcome to a callback.
 * doInBackground runs the request and has OzJsonParser check the reply for errors. Any caught
 * exception is stored, and onPostExecute passes its message to SignOutComplete.
 */
package com.eldalia.android.ozshop.tasks;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.OzJsonParser;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class SignOutTask extends ProxyServer<Void, Void, Void> {

  public interface SignOutDoer {
    public void SignOutComplete(String exMsg);
  }
  
  private SignOutDoer responder = null;
  private Exception exception;

  public SignOutTask(SignOutDoer responder) {
   super(ServerRequest.SIGNOUT);
   this.responder = responder;
   // Starts as a message-less Exception so getMessage returns null when sign-out succeeds.
   exception = new Exception();
  }

  @Override
  protected Void doInBackground(Void... arg0) {
    try {
      OzJsonParser parser = new OzJsonParser(httpClientExecute());
      // The reply is only checked for errors, and nothing from it is returned.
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
    responder.SignOutComplete(exception.getMessage());
  }
}
