/*
 * Checks deposits, chapter payments, sign-in and the reply check. A payment that needs the payment
 * service shows its result in a dialog after the progress dialog closes and sends no handler
 * message, while a chapter paid from balance sends one message with the content and the new
 * balance.
 */
package com.caldanex.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.mobile.PaymentService;
import com.caldanex.open.util.ResultChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends ApiServerTestBase {
    /**
     * Anchors expected inside the paid chapter text.
     */
    private static final String AD1 = "<a href=\"http://ad.caldanex.com/1\">江湖好书</a>";
    private static final String AD2 = "<a href=\"http://ad.caldanex.com/2\">雪山旅行</a>";

    private final List<Message> received = new ArrayList<>();
    private final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the original message once handleMessage
            // returns.
            received.add(Message.obtain(msg));
        }
    };

    @After
    public void answerUnpaid() {
        // answerPaid sets static state, so it is put back to unpaid after each test to keep one
        // test's answer from reaching the next.
        PaymentService.answerPaid(false);
    }

    /** Runs the main looper until the payment's progress dialog has closed, then gives the dialog shown. */
    private static String dialogAfterPayment() throws InterruptedException {
        // The payment runs on a background thread, so the main looper is idled for up to 500
        // rounds of 10 ms until its dialog shows.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the result
            // dialog.
            if (dialog != null && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()) {
                // The first dialog shown is the progress dialog; it must be closed by the time the
                // result appears.
                assertTrue(!ShadowDialog.getShownDialogs().get(0).isShowing());
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog after the payment");
    }

    @Test
    public void depositThroughTheUnpaidServiceShowsItsMemo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Caldanex.deposit(activity, 0, 10, callback, null);
        assertEquals("支付服务为替身, 未付款", dialogAfterPayment());
        assertTrue(server.requests().get(0).contains("fee=10"));
        // An unpaid deposit reaches the server with its fee but sends nothing to the callback.
        assertTrue(received.isEmpty());
    }

    @Test
    public void paidAnswerWithoutAValidSignatureIsRefusedAsTampered() throws Exception {
        PaymentService.answerPaid(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Caldanex.deposit(activity, 0, 10, callback, null);
        // A paid answer whose signature fails the check gets the tamper message rather than a
        // success.
        assertEquals("您的订单信息已被非法篡改", dialogAfterPayment());
        assertTrue(received.isEmpty());
    }

    @Test
    public void payingAChapterGivesItsContentWithTheBooksAds() throws Exception {
        Caldanex.payChapter(app, 1, 102, 10, callback, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(1, received.get(0).what);
        JSONObject paid = (JSONObject) received.get(0).obj;
        // The anchors sit inside the sentence at fixed places, so the whole content is compared.
        assertEquals("山脚下的客" + AD1 + "栈里坐满了" + AD2 + "江湖人。<br/>有人认出了那把剑，整个客栈顿时安静下来。",
                paid.getString("content"));
        assertEquals("10", paid.getString("paid"));
        assertEquals("success", paid.getString("status"));
        assertEquals("90", paid.getString("balance"));
        // The server keeps the deducted balance: 100 at the start less the price of 10.
        assertEquals(90, Caldanex.getBalance(null));
    }

    @Test
    public void payingAChapterWithTooLittleBalanceGoesToTopUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Caldanex.payChapter(activity, 5, 502, 200, callback, null);
        assertEquals("支付服务为替身, 未付款", dialogAfterPayment());
        // With 200 asked and 100 held, the second request is a deposit, and the balance stays at
        // 100.
        assertTrue(server.requests().get(1).contains("/account/deposit"));
        assertTrue(received.isEmpty());
        assertEquals(100, Caldanex.getBalance(null));
    }

    @Test
    public void signInOpensTheProvidersPage() throws Exception {
        Caldanex.loginSina(app);
        Intent sina = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sina.getAction());
        assertEquals("http://api.caldanex.com/login/sina", sina.getDataString());
        Caldanex.loginQQ(app);
        assertEquals("http://api.caldanex.com/login/qq", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void resultCheckerFailsASignatureThatDoesNotVerifyButNotAnUnsignedResult() {
        String signed = "resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"&sign_type=\"RSA\"&sign=\"c2lnbmF0dXJl\"}";
        assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, new ResultChecker(signed).checkSign());
        String unsigned = "resultStatus={6001};memo={};result={partner=\"1\"}";
        // The unsigned reply has no sign markers, so checkSign returns RESULT_INVALID_PARAM rather
        // than a failed check.
        assertTrue(new ResultChecker(unsigned).checkSign() != ResultChecker.RESULT_CHECK_SIGN_FAILED);
    }
}
