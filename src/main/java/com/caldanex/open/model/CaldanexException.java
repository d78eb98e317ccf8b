package com.caldanex.open.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Class CaldanexException
 * 接口异常
 * </p>
 */
public class CaldanexException extends Exception {
	private static final long serialVersionUID = 227794155769558064L;
	/** 请求状态码 */
	private int statusCode = -1;
	/** 请求的错误码 */
	private int errorCode = -1;
	/** 请求的url */
	private String request;
	/** 请求的错误信息 */
	private String error;
	
	
	/**
	 * statusCode and errorCode stay -1 unless a constructor sets them, and request and error stay
	 * null.
	 */
	public CaldanexException(String msg, Exception cause) {
		super(msg, cause);
	}

	public CaldanexException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public CaldanexException(String msg) {
		super(msg);
	}

	public CaldanexException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public CaldanexException(Exception cause) {
		super(cause);
	}
	
	public CaldanexException(String msg, JSONObject ob, int statusCode) 
				throws JSONException {
		// The keys error, error_code and request must all be present. A missing key throws
		// JSONException and no exception is built. The request value follows the error code with
		// no separator.
		super(msg + "\n error:" + ob.getString("error")
				+ " error_code:" + ob.getInt("error_code")
				+  ob.getString("request"));
		this.statusCode = statusCode;
		this.errorCode = ob.getInt("error_code");
		this.error = ob.getString("error");
		this.request = ob.getString("request");
	}

	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * get the error code from server response
	 * @return
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * get Request URL from server response 
	 * @return
	 */
	public String getRequest() {
		return request;
	}

	/**
	 * get Error from server response
	 * @return
	 */
	public String getError() {
		return error;
	}
}
