/*
 * Verifies a payment reply: checkSign cuts out the part inside result={...}, splits it into the
 * signed text and the signature, and verifies the signature with SHA1withRSA against the
 * configured public key, returning one of the three RESULT codes.
 */
package com.caldanex.open.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 校验支付宝返回结果的 RSA 签名
 */
public class ResultChecker {
	/** 结果中没有签名 */
	public static final int RESULT_INVALID_PARAM = 0;
	/** 签名校验失败 */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	/** 签名校验通过 */
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/**
	 * 商户的支付宝公钥 (Base64 的 X.509 格式). 这里拿不到, 所以为空, 任何签名都校验不过.
	 */
	private static final String ALIPAY_PUBLIC_KEY = "";

	private static final String SIGN_TYPE = "&sign_type=\"";
	private static final String SIGN = "&sign=\"";

	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	public int checkSign() {
		String result = mContent.substring(mContent.indexOf("result={") + "result={".length());
		// Keeps what lies between the first result={ and the last }, so
		// result={partner="1"&sign_type="RSA"&sign="X"} leaves
		// partner="1"&sign_type="RSA"&sign="X".
		result = result.substring(0, result.lastIndexOf("}"));

		int signTypeStart = result.indexOf(SIGN_TYPE);
		int signStart = result.indexOf(SIGN);
		if (signTypeStart < 0 || signStart < 0) {
			return RESULT_INVALID_PARAM;
		}
		// The signed text is everything before &sign_type, partner="1" in the example; the
		// signature is the quoted value after &sign=, X there.
		String signedContent = result.substring(0, signTypeStart);
		String sign = result.substring(signStart + SIGN.length(), result.indexOf("\"", signStart + SIGN.length()));
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(ALIPAY_PUBLIC_KEY, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(key);
			signature.update(signedContent.getBytes("UTF-8"));
			if (signature.verify(Base64.decode(sign, Base64.DEFAULT))) {
				return RESULT_CHECK_SIGN_SUCCEED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RESULT_CHECK_SIGN_FAILED;
	}
}
