package com.alipay.mobile;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * STAND-IN for the Alipay mobile payment service (billing; it is not rebuilt here).
 *
 * It takes an order and answers in the result form the library parses,
 * resultStatus={..};memo={..};result={..}. Every payment is answered unpaid. Only a test's own
 * call of {@link #answerPaid(boolean)} makes it answer paid (status 9000); that answer carries no
 * valid signature, since the stand-in holds no merchant key, so the library's signature check
 * refuses it.
 */
public class PaymentService {
	public static final String STATUS_PAID = "9000";
	public static final String STATUS_UNPAID = "6001";

	private static volatile boolean sAnswerPaid;

	/** For tests only: make the stand-in answer paid. */
	public static void answerPaid(boolean paid) {
		sAnswerPaid = paid;
	}

	/** The stand-in is always installed on the device of the given context. */
	public static boolean isInstalled(Context context) {
		return true;
	}

	public String pay(String orderInfo) {
		if (!sAnswerPaid) {
			return "resultStatus={" + STATUS_UNPAID + "};memo={支付服务为替身, 未付款};result={" + orderInfo + "}";
		}
		String content = orderInfo + "&success=\"true\"";
		return "resultStatus={" + STATUS_PAID + "};memo={};result={" + content
				+ "&sign_type=\"RSA\"&sign=\"" + digest(content) + "\"}";
	}

	/** No RSA key is held: a digest stands in the signature's place, and no key verifies it. */
	private static String digest(String content) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
