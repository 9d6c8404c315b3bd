/*
 * Sends GET and POST requests with AndroidHttpClient and decodes every response body as one JSON
 * object, returned with the response headers in a Message. The session id given to setSessionId is
 * sent as a JSESSIONID cookie on every later request until it is replaced or set to null. A fresh
 * HTTP client is created and closed for each request, so no connection state is kept between
 * calls.
 */
package it.ixdevex.cloud.services.rest;

import android.net.http.AndroidHttpClient;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.services.ServiceClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPServiceClient implements ServiceClient {

	private String sessionId;

	@Override
	public Message<JSONObject> post(String url, Message<JSONObject> input) throws JSONException, WebServiceException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-type", "application/json");		
		// With a null input no entity is set and the post goes out with an empty body.
		if(sessionId != null) setSessionCookie(httpPost);		
		try {
			if (input != null) {
				String inputString = input.getPayload().toString();
				httpPost.setEntity(new StringEntity(inputString, "UTF-8"));
			}
			return executeJSONRequest(httpPost);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A body that is not a JSON object and any I/O failure both surface as WebServiceException,
	 * after the response text read so far is logged.
	 */
	private Message<JSONObject> executeJSONRequest(HttpUriRequest request) throws JSONException, WebServiceException {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android Telecom Cloud Client");
		request.addHeader("Accept", "application/json");
		StringBuilder json = new StringBuilder();
		try {
			HttpResponse response = httpClient.execute(request);
			InputStream content = response.getEntity().getContent();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(content);
			InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
			// Characters are read one at a time through a reader using the platform default
			// charset.
			for (int data = inputStreamReader.read(); data != -1; data = inputStreamReader.read()) {
				json.append(((char)data));
			}
			
			JSONObject payload = new JSONObject(json.toString());
			Map<String, String> headers = new HashMap<String, String>();
			// Header names are map keys, so a header sent more than once keeps only its last
			// value.
			for (Header header : response.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}
			httpClient.close();
			return new Message<JSONObject>(headers, payload);
			
		} catch (JSONException e ) {
			httpClient.close();
			CloudLog.d(this, "Error on json decoding: response=" + json.toString(), e);
			throw new WebServiceException(e);
		} catch (IOException e) {
			httpClient.close();
			CloudLog.d(this, "Error on post: response=" + json.toString(), e);
			throw new WebServiceException(e);
		}
	}

	@Override
	public Message<JSONObject> get(String url) throws JSONException, WebServiceException {
		HttpGet request = new HttpGet(url);
		setSessionCookie(request);
		return executeJSONRequest(request);
	}

	public HTTPServiceClient setSessionId(String sessionId) {
		this.sessionId = sessionId;
		return this;
	}

	private void setSessionCookie(HttpRequestBase request) {
		if(sessionId!=null)
			request.addHeader("Cookie", String.format("JSESSIONID=%s",sessionId));
	}
}
