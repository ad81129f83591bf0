/*
 * Base for the app's server tasks: an AsyncTask that owns one HttpRestClient built for a
 * ServerRequest. Subclasses queue parameters or a body through addParam and setEntity, then call
 * httpClientExecute or httpPost from doInBackground. Both methods share the same login pre-check
 * and status mapping, and both return the response body.
 */
package com.eldalia.android.ozshop.tasks;

import android.os.AsyncTask;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.other.HttpRestClient;
import com.eldalia.android.ozshop.other.ServerRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public abstract class ProxyServer<T, U, V> extends AsyncTask<T, U, V> {

	private ServerRequest serverRequest;

	private HttpRestClient client;
	
	public ProxyServer(ServerRequest serverReq) {
		serverRequest = serverReq;
		client = new HttpRestClient(serverReq);
	}

	public ProxyServer(ServerRequest serverReq, String uname, String pswd)
	{
		serverRequest = serverReq;
		client = new HttpRestClient(serverReq, uname, pswd);
	}
	
	protected abstract V doInBackground(T... params);
	
	protected String httpClientExecute() throws UnsupportedEncodingException, ClientProtocolException, OzApplication.OzAPIException
	{	
		// Requests marked authRequired fail with NOT_LOGGED_IN before any network call when the
		// client has no credentials ready.
		if (serverRequest.authRequired && !client.authReady())
			throw OzApplication.OzAPIException.NOT_LOGGED_IN;

		try {
			client.execute(HttpRestClient.HttpRequestType.GET);

			checkResponseCode();
		
		} catch (ClientProtocolException e) {
			// The client signals a missing login with one shared exception instance, so comparing
			// identity is enough to convert it.
			if (e == HttpRestClient.NOT_LOGGED_IN)
				throw OzApplication.OzAPIException.NOT_LOGGED_IN;
			else
				throw e;
		} catch (UnsupportedEncodingException e) {
			// ClientProtocolException and UnsupportedEncodingException are IOException subclasses,
			// so they must be caught before the general IOException handler, which turns the
			// remaining I/O failures into OzConnException.
			throw e;
		} catch (IOException e) {
			throw new OzApplication.OzConnException(e.getMessage());
		}

		return client.getResponse();
	}


	protected String httpPost() throws UnsupportedEncodingException, ClientProtocolException, OzApplication.OzAPIException
	{	
		if (serverRequest.authRequired && !client.authReady())
			throw OzApplication.OzAPIException.NOT_LOGGED_IN;

		try {

			client.execute(HttpRestClient.HttpRequestType.POST);

			checkResponseCode();
		
		} catch (ClientProtocolException e) {
			if (e == HttpRestClient.NOT_LOGGED_IN)
				throw OzApplication.OzAPIException.NOT_LOGGED_IN;
			else
				throw e;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			throw new OzApplication.OzConnException(e.getMessage());
		}

		return client.getResponse();
	}
	
	/**
	 * Maps the HTTP status: 200 passes, 401 becomes BAD_LOGIN and 500 becomes
	 * INTERNAL_SERVER_ERROR. Any other code, such as 404, throws an OzAPIException whose message
	 * is the response body.
	 */
	private void checkResponseCode() throws OzApplication.OzAPIException {
		switch (client.getResponseCode()) {
		case HttpStatus.SC_OK:
			return;
		case HttpStatus.SC_UNAUTHORIZED:
			throw OzApplication.OzAPIException.BAD_LOGIN;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			throw OzApplication.OzAPIException.INTERNAL_SERVER_ERROR;
		default:
			throw new OzApplication.OzAPIException(client.getResponse());
		}
	}
	
	public void addParam(String name, String value) {
		client.addParam(name, value);
	}
	
	public void setEntity(String entityStr) {
		client.setEntity(entityStr);
	}


}
