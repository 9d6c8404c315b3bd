/*
 * Declares URL-based get and post calls that exchange Message objects, each a header map plus a
 * typed payload. Failures surface as WebServiceException, which wraps the cause.
 */
package it.ixdevex.cloud.domain.services;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface ServiceClient {
	Message<JSONObject> post(final String url, final Message<JSONObject> input)
			throws JSONException, WebServiceException;

	Message<JSONObject> get(final String pathUrl) throws JSONException,
			WebServiceException;

	public class Message<T> {
		private Map<String, String> headers;
		private T payload;

		public Message(final Map<String, String> headers, final T payload) {
			// Both values are kept as given, with no copy and no null check.
			this.headers = headers;
			this.payload = payload;
		}

		public Map<String, String> getHeaders() {
			return headers;
		}

		public T getPayload() {
			return payload;
		}

	}

	/**
	 * Exception wrapping the cause of a failed web service call.
	 */
	public static class WebServiceException extends Exception {
		private static final long serialVersionUID = -6767552502263108386L;

		public WebServiceException(final Throwable parent) {
			// The wrapped failure stays available through getCause().
			super(parent);
		}

	}
}
