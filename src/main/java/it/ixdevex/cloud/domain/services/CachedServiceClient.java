/*
 * Wraps another ServiceClient. GET responses are cached by URL, and every POST is passed through
 * after the cache is emptied. The cache is static, so all instances share it: a POST through any
 * one instance clears entries stored by the others. cache() lets other code clear the cache
 * without holding an instance.
 */
package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.Cache;
import it.ixdevex.cloud.utils.CacheMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedServiceClient implements ServiceClient, Cache {
	private ServiceClient realClient;

	@Override
	public ServiceClient.Message<JSONObject> post(String url, ServiceClient.Message<JSONObject> input) throws JSONException,
			WebServiceException {
		// Cleared before the post is sent, so even a post that fails drops every cached response.
		invalidate();
		
		return realClient.post(url, input);
	}
	
	@Override
	public void invalidate() {
		cache.clear();
	}

	@Override
	public ServiceClient.Message<JSONObject> get(String url) throws JSONException, WebServiceException {
		final ServiceClient.Message<JSONObject> result;
		if (cache.hasValidKey(url)) {
			result = cache.get(url);
		} else {
			result = realClient.get(url);
			// Stored with this instance's duration. A get that throws exits before this line, so
			// failures are never cached.
			cache.put(url, result, durationInSeconds);
		}
		
		return result;
	}

	private static final CacheMap<String, ServiceClient.Message<JSONObject>> cache = new CacheMap<String, ServiceClient.Message<JSONObject>>();
	private final long durationInSeconds;
	
	/**
	 * Measured in seconds, as the constructor parameter name states.
	 */
	public static final long DEFAULT_DURATION = 300;
	
	public CachedServiceClient(final ServiceClient realClient, final long durationInSeconds) {
		this.realClient = realClient;
		this.durationInSeconds = durationInSeconds;
	}
	
	public CachedServiceClient(final ServiceClient realClient) {
		this(realClient, DEFAULT_DURATION);
	}
	
	public CachedServiceClient setServiceClient(final ServiceClient serviceClient) {
		this.realClient = serviceClient;
		return this;
	}
	
	public static Cache cache() {
		return new Cache() {
			@Override
			public void invalidate() {
				cache.clear();
			}
		};
	}

}
