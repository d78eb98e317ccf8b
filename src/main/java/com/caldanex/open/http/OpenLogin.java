/*
 * Starts third-party sign-in by opening a fixed login page of the API in an external viewer, one
 * URL per provider.
 */
package com.caldanex.open.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 第三方登录: 在浏览器中打开新浪或 QQ 的登录页
 */
public class OpenLogin {
	private static final String URL_LOGIN_SINA = "http://api.caldanex.com/login/sina";
	private static final String URL_LOGIN_QQ   = "http://api.caldanex.com/login/qq";

	private Context mContext;

	public OpenLogin(Context context) {
		mContext = context;
	}

	public void Sina() {
		open(URL_LOGIN_SINA);
	}

	public void QQ() {
		open(URL_LOGIN_QQ);
	}

	private void open(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may be an Application rather than an Activity, and a
		// non-Activity context cannot start an activity without a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
