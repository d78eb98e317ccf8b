/*
 * Builds the HTTP parameters for one request: the caller's timeout for both connecting and
 * reading, plus the device's default proxy when one is set.
 */
package com.caldanex.open.http;

import android.content.Context;
import android.net.Proxy;

import com.caldanex.open.model.CaldanexException;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 网络连接参数: 超时以及系统给出的 HTTP 代理 (如 cmwap 网关)
 */
public class NetHelpers {

	public static HttpParams setHttpParams(Context context, int timeout) throws CaldanexException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);

		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		// With no proxy configured the host is null or the port is not positive, and requests go
		// direct.
		if (proxyHost != null && proxyPort > 0) {
			ConnRouteParams.setDefaultProxy(params, new HttpHost(proxyHost, proxyPort));
		}
		return params;
	}
}
