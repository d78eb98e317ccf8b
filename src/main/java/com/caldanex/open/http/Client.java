/*
 * Sends GET requests to the API and caches their bodies. get builds the query from the token and
 * the given parameters, answers from Cache when it holds a stored body for that exact URL, and
 * otherwise fetches through a new HTTP client set up by NetHelpers. A reply with a max-age is
 * stored for that many seconds, and a status of 300 or more becomes a CaldanexException.
 */
package com.caldanex.open.http;

import android.content.Context;

import com.caldanex.open.model.Cache;
import com.caldanex.open.model.CaldanexException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口请求: GET 带上参数与 token, 按 Cache-Control 的 max-age 缓存响应
 */
public class Client {
	/**
	 * In milliseconds, used for both the connect timeout and the read timeout: 30 seconds.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

	private Context mContext;
	private String mToken;
	private int mTimeout;

	public Client(Context context, String token) {
		this(context, token, DEFAULT_TIMEOUT);
	}

	public Client(Context context, String token, int timeout) {
		mContext = context;
		mToken = token;
		mTimeout = timeout;
	}

	public Response get(String url, Map<String, String> params) throws CaldanexException {
		// The token comes first; parameter values are URL-encoded as UTF-8 but keys are appended
		// as given, so {page=1} gives url?token=T&page=1.
		StringBuilder query = new StringBuilder(url).append("?token=").append(encode(mToken));
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append('&').append(param.getKey()).append('=').append(encode(param.getValue()));
		}
		String requestUrl = query.toString();

		// The full URL, token included, is the cache key, so a different token or parameter misses
		// the cache.
		Cache cache = new Cache(mContext, requestUrl);
		String cached = cache.getCacheResponse();
		if (!"".equals(cached)) {
			return new Response(cached);
		}

		DefaultHttpClient client = new DefaultHttpClient(NetHelpers.setHttpParams(mContext, mTimeout));
		try {
			HttpResponse response = client.execute(new HttpGet(requestUrl));
			int status = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status >= 300) {
				throw errorOf(body, status);
			}
			Header cacheControl = response.getFirstHeader("Cache-Control");
			if (cacheControl != null) {
				Matcher maxAge = MAX_AGE.matcher(cacheControl.getValue());
				if (maxAge.find()) {
					// Seconds to milliseconds: max-age=60 stores the body for 60000 ms; without
					// the header the body is returned but not cached.
					cache.setCache(body, Long.parseLong(maxAge.group(1)) * 1000);
				}
			}
			return new Response(body);
		} catch (IOException e) {
			throw new CaldanexException("Request failed: " + url, e);
		} finally {
			// Each call builds its own client, so its connections are shut down here whether the
			// call returns or throws.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * A JSON body is kept whole in the exception; any other body goes into the message next to the
	 * status.
	 */
	private static CaldanexException errorOf(String body, int status) {
		try {
			return new CaldanexException("Server returned an error", new JSONObject(body), status);
		} catch (JSONException e) {
			return new CaldanexException("Server returned status " + status + ": " + body, status);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Response {
		private final String mBody;

		Response(String body) {
			mBody = body;
		}

		public String getResponseAsString() {
			return mBody;
		}
	}
}
