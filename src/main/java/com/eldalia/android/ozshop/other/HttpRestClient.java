/*
 * Builds and sends one HTTP request to the configured server and keeps the answer for the caller
 * to read. init must run once before any execute, because the server address comes from string
 * resources: the test or production server chosen by SERVER_TYPE, followed by the request's host
 * and path. Credentials live in static fields shared by every instance. The three-argument
 * constructor replaces them and clearCredentials drops them. Callers add params or an entity, call
 * execute, then read getResponseCode and getResponse.
 */
package com.eldalia.android.ozshop.other;

import android.content.Context;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One request to the app's server. GET sends the params as a query string, POST sends the entity
 * as a JSON body. The credentials are held for the whole process and sent as HTTP Basic auth.
 * The status code and body are kept whatever the status is.
 */
public class HttpRestClient {

	public enum HttpRequestType {GET, POST}

	/**
	 * One shared instance, thrown each time an authenticated request is made without both
	 * credentials, so callers can recognise it by identity.
	 */
	public static final ClientProtocolException NOT_LOGGED_IN = new ClientProtocolException(
			"not logged in");

	private static Context context;
	private static String username;
	private static String password;

	private final ServerRequest serverRequest;
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	private String entity;
	private int responseCode;
	private String response;

	public HttpRestClient(ServerRequest serverReq) {
		serverRequest = serverReq;
	}

	public HttpRestClient(ServerRequest serverReq, String uname, String pswd) {
		serverRequest = serverReq;
		// Overwrites the process-wide credentials, so every later client sends these, including
		// clients built with the one-argument constructor.
		username = uname;
		password = pswd;
	}

	/** Gives the client the context that holds the server address settings. */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void clearCredentials() {
		username = null;
		password = null;
	}

	public boolean authReady() {
		return username != null && password != null;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void setEntity(String entityStr) {
		entity = entityStr;
	}

	public void execute(HttpRequestType type) throws IOException {
		String server = context.getString("TEST".equals(OzApplication.SERVER_TYPE)
				? R.string.test_server : R.string.production_server);
		String url = server + serverRequest.host + serverRequest.path;
		HttpRequestBase request;
		if (type == HttpRequestType.GET) {
			// Params go only into a GET query string and the entity only into a POST body; each
			// method ignores the other's input. Form encoding is used, so a param name with the
			// value a b gives ?name=a+b.
			if (!params.isEmpty())
				url += "?" + URLEncodedUtils.format(params, StandardCharsets.UTF_8);
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			if (entity != null)
				post.setEntity(new StringEntity(entity, ContentType.APPLICATION_JSON));
			request = post;
		}
		if (serverRequest.authRequired) {
			// Copied to locals before the check, so the values that pass the null test are the
			// very ones encoded into the header.
			String user = username, pswd = password;
			if (user == null || pswd == null)
				throw NOT_LOGGED_IN;
			String basic = Base64.getEncoder().encodeToString(
					(user + ":" + pswd).getBytes(StandardCharsets.UTF_8));
			request.addHeader("Authorization", "Basic " + basic);
		}
		// Plain HTTP only: the platform's own org.apache.http.conn.ssl classes differ from the
		// library's.
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(
				new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			CloseableHttpResponse httpResponse = client.execute(request);
			try {
				responseCode = httpResponse.getStatusLine().getStatusCode();
				// A reply with no body is stored as an empty string; every status, errors
				// included, is stored rather than thrown.
				response = httpResponse.getEntity() == null ? ""
						: EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			} finally {
				httpResponse.close();
			}
		} finally {
			client.close();
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
