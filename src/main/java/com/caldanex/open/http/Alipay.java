/*
 * Runs a payment off the calling thread and reports the service's reply to the caller's handler,
 * tagged with the caller's what code; detectMobileSP only asks whether the payment service is
 * installed.
 */
package com.caldanex.open.http;

import android.content.Context;
import android.os.Handler;

import com.alipay.mobile.PaymentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付: 把订单交给支付服务, 结果以 {"strRet": 结果} 发回给 handler
 */
public class Alipay {
	private Context mContext;

	public Alipay(Context context) {
		mContext = context;
	}

	/**
	 * 是否安装了支付服务
	 */
	public boolean detectMobileSP() {
		return PaymentService.isInstalled(mContext);
	}

	/**
	 * 在后台线程中支付, 完成后向 handler 发送 what 消息
	 * @return 订单已交给支付服务
	 */
	public boolean pay(final String orderInfo, final Handler handler, final int what) {
		new Thread() {
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("strRet", new PaymentService().pay(orderInfo));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent even when the put failed, in which case the handler gets an object without
				// strRet.
				handler.sendMessage(handler.obtainMessage(what, obj));
			}
		}.start();
		// True means only that the thread started; the outcome arrives later through the handler.
		return true;
	}
}
