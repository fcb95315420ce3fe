/*
 * Drives the membership purchase screens under Robolectric and checks both what they show and what
 * the server answered. The server's answers are read from its call log on System.out. setUp copies
 * System.out into a buffer, starts the app with Drive.start and signs up a woman, whose sign-up
 * continues to MobileAuthStartActivity; tearDown puts System.out back. served() scans the buffer
 * for a call to a path by this user with the given parameters and parses the reply. One test
 * installs a Robolectric shadow of PayTask, so the payment call returns a fixed result.
 */
package com.lorsanor;

import static com.lorsanor.Drive.click;
import static com.lorsanor.Drive.started;
import static com.lorsanor.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorsanor.service.OrderUpmpService;
import com.lorsanor.ui.BuyServiceActivity;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MobileAuthStartActivity;
import com.lorsanor.ui.PayPrepaidCardActivity;
import com.lorsanor.ui.PaymentActivity;
import com.lorsanor.ui.SignupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Membership packages, Alipay and WeChat Pay, the prepaid card and the UnionPay order number, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    private Application app;
    /** The stand-in's log of calls (it may serve from another sandbox of this JVM, so it is read from its output). */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The real System.out is kept so tearDown can restore it; without that, later tests would keep
     * writing through this test's copy.
     */
    private PrintStream out;

    /** Only here, in a test: the Alipay stand-in answers paid. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            Map<String, String> r = new HashMap<String, String>();
            r.put("resultStatus", "9000");
            r.put("memo", "");
            return r;
        }
    }

    @Before
    public void setUp() throws Exception {
        out = System.out;
        // Both write overloads forward to the real output and to the buffer. Autoflush and UTF-8
        // let lines with Chinese text appear promptly and decode intact in served().
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                log.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        app = Drive.start();
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.signup_btn_female);
        // Confirming the sign-up dialog creates the account that every call in these tests is made
        // for, and the next screen must be the mobile auth start.
        Drive.confirmDialog();
        assertEquals(MobileAuthStartActivity.class.getName(), started(signup).getComponent().getClassName());
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    /** The reply of the stand-in's logged call to path from the signed-up user with these key=value params. */
    private JSONObject served(String path, String... pairs) throws Exception {
        String reply = Drive.until(() -> {
            for (String line : log.toString(StandardCharsets.UTF_8).split("\n")) {
                int arrow = line.indexOf("} -> {");
                if (line.startsWith(path + " {") && arrow > 0) {
                    List<String> params = Arrays.asList(line.substring(path.length() + 2, arrow).split(", "));
                    // Requiring this user's id keeps calls made by other users out of the match.
                    if (params.contains("user_id=" + MyProfile.userId) && params.containsAll(Arrays.asList(pairs))) {
                        return line.substring(arrow + 5);
                    }
                }
            }
            return null;
        });
        assertNotNull("no call " + path, reply);
        return new JSONObject(reply);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Activity payment(Intent intent) {
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void packagesFromTheMoreTabAndTheChatGateOpenPaymentWithTheirMerId() throws Exception {
        // The light icon on the more tab and the buy button in a chat both open the package
        // screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.more_tv_light_icon);
        Intent buy = started(main);
        assertEquals(BuyServiceActivity.class.getName(), buy.getComponent().getClassName());
        // The contact id is just some other user's id, and 0 is passed as contactIdentity.
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("contactId", MyProfile.userId - 1).putExtra("contactIdentity", 0)).setup().get();
        click(chat, R.id.chat_btn_buy);
        assertEquals(BuyServiceActivity.class.getName(), started(chat).getComponent().getClassName());

        Activity packages = Robolectric.buildActivity(BuyServiceActivity.class, buy).setup().get();
        // The 100 package passes merId 1011, and the payment screen shows its product, daily price
        // and total; the 50 package shows a 100-day product instead.
        click(packages, R.id.buy_service_btn_100);
        Intent pay = started(packages);
        assertEquals(1011, pay.getIntExtra("merId", 0));
        Activity payment = payment(pay);
        assertEquals("会员服务365天 每天仅需0.27元 100元", text(payment, R.id.payment_tv_product) + " "
                + text(payment, R.id.payment_tv_price_per) + " " + text(payment, R.id.payment_tv_price));
        click(packages, R.id.buy_service_btn_50);
        payment = payment(started(packages));
        assertEquals("会员服务100天 每天仅需0.50元 50元", text(payment, R.id.payment_tv_product) + " "
                + text(payment, R.id.payment_tv_price_per) + " " + text(payment, R.id.payment_tv_price));
    }

    @Test
    public void alipayAnswersUnpaidAndTheServerRecordsTheStatus() throws Exception {
        // Without the shadow, the payment result has status 4000 with a memo. That memo is shown
        // as a toast and reported to the server, which keeps the order unpaid with a total of 100.
        Activity payment = payment(new Intent(app, PaymentActivity.class).putExtra("merId", 1011));
        click(payment, R.id.payment_rl_alipay);
        assertNotNull(Drive.toast("支付服务未开通"));
        // The order id from the sign reply picks out the matching result call.
        String orderId = served("order/alipayv2/sign", "mer_id=1011").getJSONObject("data").getString("order_id");
        JSONObject order = served("order/alipayv2/result", "order_id=" + orderId, "result_status=4000", "success=",
                "memo=支付服务未开通").getJSONObject("data");
        assertEquals("unpaid 100", order.getString("status") + " " + order.getInt("total"));
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void aPaid9000IsShownAndReportedAsSuccess() throws Exception {
        Activity payment = payment(new Intent(app, PaymentActivity.class).putExtra("merId", 1010));
        click(payment, R.id.payment_rl_alipay);
        assertNotNull(Drive.toast("支付成功"));
        // With the shadow, the 9000 status is reported with success=true, and the server marks the
        // order paid.
        JSONObject result = served("order/alipayv2/result", "result_status=9000", "success=true");
        assertEquals("paid", result.getJSONObject("data").getString("status"));
    }

    @Test
    public void withoutAPackageTheServerRefusesAndNoPaymentStarts() throws Exception {
        // With no merId extra the price text is empty, and the sign call goes out with
        // mer_id=1001, which the server refuses with ret_code 1.
        Activity payment = payment(new Intent(app, PaymentActivity.class));
        assertEquals("", text(payment, R.id.payment_tv_price));
        click(payment, R.id.payment_rl_alipay);
        assertEquals(1, served("order/alipayv2/sign", "mer_id=1001").getInt("ret_code"));
        // Idles for about a second so that any toast the refusal might cause would have appeared.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatPayHandsTheOrderToTheSdkWhichFindsNoWechat() throws Exception {
        Activity payment = payment(new Intent(app, PaymentActivity.class).putExtra("merId", 1010));
        click(payment, R.id.payment_rl_weixin);
        // The apply reply carries the package "Sign=WXPay". The logs show the request passing its
        // parameter check and the SDK failing to send it, and no toast is shown.
        assertEquals("Sign=WXPay", served("order/wxpay/apply", "mer_id=1010").getJSONObject("data").getString("package"));
        // the reply makes a complete PayReq, which the real SDK finds no WeChat app to hand to
        assertNotNull(Drive.until(() -> ShadowLog.getLogsForTag("PayActivity").stream()
                .anyMatch(l -> l.msg.equals("req params check: true"))));
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(l -> l.msg.startsWith("sendReq failed")));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prepaidCardChecksTypeAndLengthsPerTypeThenSubmits() throws Exception {
        Activity card = Robolectric.buildActivity(PayPrepaidCardActivity.class,
                new Intent(app, PayPrepaidCardActivity.class).putExtra("merId", 1010)).setup().get();
        // Submitting before choosing a card type only asks for a type.
        click(card, R.id.pay_prepaid_card_btn_submit);
        assertNotNull(Drive.toast(app.getString(R.string.choose_prepaid_card_type)));
        // The same 17-digit number and 18-digit password are rejected for one card type and
        // accepted for the other, so the lengths are checked per type. The accepted submit reaches
        // the server as type SZX and leaves the order unpaid.
        click(card, R.id.payprepaid_card_liantong);
        type(card, R.id.pay_prepaid_card_et_sn, "12345678901234567");
        type(card, R.id.pay_prepaid_card_et_pwd, "123456789012345678");
        click(card, R.id.pay_prepaid_card_btn_submit);
        assertNotNull(Drive.toast(app.getString(R.string.prepaid_card_sn_or_pwd_incorrect)));
        click(card, R.id.payprepaid_card_yidong);
        click(card, R.id.pay_prepaid_card_btn_submit);
        assertNotNull(Drive.toast(app.getString(R.string.prepaid_card_submit_success)));
        assertTrue(card.isFinishing());
        JSONObject order = served("order/prepaid_card/submit", "mer_id=1010", "type=SZX", "card_number=12345678901234567",
                "card_pwd=123456789012345678").getJSONObject("data");
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void aPrepaidCardForNoPackageIsRefusedAndToldSo() throws Exception {
        // Started with no merId, the submit goes out with mer_id=1001. The server refuses it, a
        // failure toast follows, and the screen stays open.
        Activity card = Robolectric.buildActivity(PayPrepaidCardActivity.class).setup().get();
        click(card, R.id.payprepaid_card_yidong);
        type(card, R.id.pay_prepaid_card_et_sn, "12345678901234567");
        type(card, R.id.pay_prepaid_card_et_pwd, "123456789012345678");
        click(card, R.id.pay_prepaid_card_btn_submit);
        assertEquals(1, served("order/prepaid_card/submit", "mer_id=1001").getInt("ret_code"));
        assertNotNull(Drive.toast(app.getString(R.string.prepaid_card_submit_fail)));
        assertTrue(!card.isFinishing());
    }

    @Test
    public void upmpGivesAnOrderNumberForTheMerId() throws Exception {
        // getTn runs on its own thread, which is joined before the check; the AtomicReference
        // carries its result back, and that result must match the tn in the server's logged reply.
        AtomicReference<JSONObject> tn = new AtomicReference<JSONObject>();
        Thread caller = new Thread(() -> tn.set(new OrderUpmpService(app).getTn(1011)));
        caller.start();
        caller.join();
        assertEquals(served("order/upmp/tn", "mer_id=1011").getJSONObject("data").getString("tn"), tn.get().getString("tn"));
    }
}
