/*
 * Stand-in for the platform class android.net.http.AndroidHttpClient, which SDK 35 no longer
 * has. It keeps only the members the app calls and hands the work on to Apache httpclient 4.0.3.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Runs requests on a DefaultHttpClient setting only the user agent, unlike Android's, which also
 * sets timeouts.
 */
public final class AndroidHttpClient {
	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
