package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.auth.UserRepository;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.PaymentTransaction;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.UserPayments;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.paytm.pgsdk.PaytmPGService;
import com.razorpay.Checkout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** A tall screen, so the texts below the fold of the payment screens count as seen. */
@Config(qualifiers = "w360dp-h1600dp")
public class PaymentsTest extends AppTest {

    private int signIn(String mobile) {
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        Login login = new Gson().fromJson(server.gson.toJson(server.signedIn("Asha", mobile, 1)), Login.class);
        new UserRepository().storeLoginSession(login, prefs());
        return login.getUser().getUserId();
    }

    /** Holds a slot on a force-payment queue as BusinessProfileActivity's scheduleToken2 does. */
    private void holdSlot(int userId, int slotId) {
        JsonObject params = new JsonObject();
        params.addProperty("queueId", 301);
        params.addProperty("userId", userId);
        params.addProperty("joinDate", LocalDate.now().toString());
        params.addProperty("joinTime", "16:00:00");
        params.addProperty("slotId", slotId);
        call(callback -> ApiFactory.createDefaultService().scheduleToken(params, (Callback) callback));
    }

    /** The payment screen as BusinessProfileActivity.openPayment starts it after the hold. */
    private PaymentChargesActivityV2 openBookingPayment() {
        Business business = new Business();
        business.setQueueId(301);
        business.setQueueName("Dr. Anjali Desai");
        business.setTokenId(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentChargesActivityV2.class);
        intent.putExtra("business", new Gson().toJson(business));
        intent.putExtra("payment_flow", 1);
        return launch(PaymentChargesActivityV2.class, intent);
    }

    private static void pickMode(Activity activity, String name) {
        RecyclerView modes = activity.findViewById(R.id.layout_pay_modes);
        for (int i = 0; i < modes.getChildCount(); i++) {
            if (visibleTexts(modes.getChildAt(i)).contains(name)) modes.getChildAt(i).performClick();
        }
    }

    /** Pays on the charges screen and returns the status screen it opens. */
    private Activity pay(Activity charges) {
        charges.findViewById(R.id.button_pay_sticky).performClick();
        settle();
        return next();
    }

    /** Calls the app's own API and waits for the answer. */
    private <T> T call(java.util.function.Consumer<Callback<BaseVo<T>>> request) {
        final AtomicReference<BaseVo<T>> answer = new AtomicReference<>();
        request.accept(new Callback<BaseVo<T>>() {
            public void success(BaseVo<T> baseVo, Response response) {
                answer.set(baseVo);
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(() -> answer.get() != null);
        assertTrue(answer.get().getSuccess());
        return answer.get().getStatus();
    }

    /** The user's paid bills as the server lists them: "tokenId billingHead total". */
    private List<String> paidBills(int userId) {
        UserPayments payments = call(callback -> ApiFactory.createDefaultService().getUserTransactions(Map.of("userId", userId), callback));
        List<String> rows = new ArrayList<>();
        for (PaymentTransaction t : payments.getUserTransactions()) rows.add(t.getTokenId() + " " + t.getBillingHead() + " " + t.getTotal());
        return rows;
    }

    /** A token booked on a walk-in queue as BusinessProfileActivity's createToken2 books it. */
    private Token book(int userId, int queueId) {
        JsonObject params = new JsonObject();
        params.addProperty("tokenQueueId", queueId);
        params.addProperty("tokenUserId", userId);
        params.addProperty("userName", "Asha");
        params.addProperty("userMobile", prefs().getString("com.fenritec.user.data.user.mobile", ""));
        params.addProperty("joinDate", LocalDate.now().toString());
        return call(callback -> ApiFactory.createDefaultService().createToken(params, callback));
    }

    /** A force-payment booking paid through the payment screen with a test-set paid answer. */
    private void bookPaid(int userId) {
        holdSlot(userId, 12);
        PaymentChargesActivityV2 charges = openBookingPayment();
        Checkout.answerNextPaid();
        pay(charges);
    }

    /** The live tab of the main screen, and the Pay button of its only token. */
    private Activity liveTab() {
        Activity main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        return main;
    }

    private static View payButton(Activity main) {
        return main.findViewById(R.id.btn_make_payment);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void payForBookingFailsWithRetryThenATestSetPaidAnswerMakesTheToken() {
        int userId = signIn("9000000901");
        holdSlot(userId, 11);
        PaymentChargesActivityV2 charges = openBookingPayment();
        List<String> texts = visibleTexts(charges.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Consultation fees") && texts.contains("More than 6 hours before"));
        pickMode(charges, "Net banking");

        Activity status = pay(charges);
        assertTrue(status instanceof PaymentStatusActivityV2);
        texts = visibleTexts(status.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(status.getString(R.string.transaction_failure)));
        assertTrue(status.findViewById(R.id.layout_retry).isShown());
        assertEquals(List.of(), paidBills(userId));

        status.findViewById(R.id.layout_retry).performClick();
        returnResult(status, charges);
        assertFalse(charges.isFinishing());

        String paymentId = Checkout.answerNextPaid();
        status = pay(charges);
        texts = visibleTexts(status.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(status.getString(R.string.transaction_success)) && texts.contains(paymentId)
                && texts.contains(status.getString(R.string.rs_new) + "320"));
        assertFalse(status.findViewById(R.id.layout_retry).isShown());

        status.onBackPressed();
        returnResult(status, charges);
        assertTrue(charges.isFinishing());
        Intent result = shadowOf(charges).getResultIntent();
        assertTrue(texts.toString(), result.getIntExtra("tokenNumber", 0) > 0 && texts.contains("" + result.getIntExtra("tokenNumber", 0)));
        assertEquals(List.of(result.getIntExtra("tokenId", 0) + " business 320.0"), paidBills(userId));
    }

    @Test
    public void payLaterFromTheLiveTabRefusesNoModeAndPaysOnlyWhenTheGatewaySaysPaid() {
        int userId = signIn("9000000903");
        book(userId, 1101);
        Activity main = liveTab();
        payButton(main).performClick();
        settle();
        Activity charges = next();
        List<String> texts = visibleTexts(charges.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Paytm wallet") && !texts.contains("Net banking"));

        // this clinic takes Paytm only, and Paytm is never preselected
        charges.findViewById(R.id.button_pay_sticky).performClick();
        settle();
        assertEquals("Please select a payment mode", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        pickMode(charges, "Paytm wallet");
        Activity status = pay(charges);
        assertTrue(status.findViewById(R.id.layout_retry).isShown());
        assertEquals(List.of(), paidBills(userId));

        status.findViewById(R.id.layout_retry).performClick();
        returnResult(status, charges);
        String transactionId = PaytmPGService.answerNextPaid();
        status = pay(charges);
        assertTrue(visibleTexts(status.getWindow().getDecorView()).contains(transactionId));
        status.onBackPressed();
        returnResult(status, charges);
        returnResult(charges, main);
        settle();
        assertEquals(View.GONE, payButton(main).getVisibility());
        assertEquals(main.getString(R.string.paid), ((TextView) main.findViewById(R.id.tv_paid)).getText().toString());
        assertEquals(main.getString(R.string.rs_new) + "200", ((TextView) main.findViewById(R.id.tv_booking_charges_amount)).getText().toString());
    }

    @Test
    public void payingAgainForAForcePaymentTokenTakesTheAmountTheUserEnters() {
        int userId = signIn("9000000902");
        bookPaid(userId);
        Activity main = liveTab();
        payButton(main).performClick();
        settle();
        Activity entry = next();
        assertTrue(entry.findViewById(R.id.cardview_enter_amount).isShown());
        ((EditText) entry.findViewById(R.id.edit_text_amount)).setText("150");
        entry.findViewById(R.id.button_pay_sticky).performClick();
        Activity charges = next();
        List<String> texts = visibleTexts(charges.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Consultation Fee") && texts.contains(charges.getString(R.string.pay_now_rs, "150")));

        Checkout.answerNextPaid();
        Activity status = pay(charges);
        assertTrue(visibleTexts(status.getWindow().getDecorView()).contains(status.getString(R.string.rs_new) + "150"));
        status.onBackPressed();
        returnResult(status, charges);
        returnResult(charges, entry);
        assertTrue(entry.isFinishing());
        int tokenId = shadowOf(charges).getResultIntent().getIntExtra("tokenId", 0);
        assertEquals(List.of(tokenId + " business 150.0", tokenId + " business 320.0"), paidBills(userId));
    }

    @Test
    public void paymentHistoryFromAccountListsTheBillAndItsDetailsOpenTheInvoicePage() throws Exception {
        int userId = signIn("9000000904");
        bookPaid(userId);
        Activity main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        main.findViewById(R.id.layout_payments).performClick();
        Activity history = next();
        assertTrue(history instanceof FragmentLauncherActivity);
        List<String> texts = visibleTexts(history.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Dr. Anjali Desai") && texts.contains(history.getString(R.string.rs_new) + "320")
                && texts.contains(history.getString(R.string.paid)) && texts.contains(history.getString(R.string.online)));

        history.findViewById(R.id.rel_layout_transaction).performClick();
        Activity details = next();
        assertTrue(details instanceof PaymentTransactionDetailsActivity);
        String paymentId = ((TextView) details.findViewById(R.id.tv_transaction_id)).getText().toString();
        assertTrue(paymentId, paymentId.startsWith("pay_"));
        assertTrue(visibleTexts(details.getWindow().getDecorView()).contains(details.getString(R.string.rs_new) + "320"));

        details.findViewById(R.id.btn_view_invoice).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String page = new String(new java.net.URL(web.getStringExtra("url_to_be_loaded_in_web_view")).openStream().readAllBytes());
        assertTrue(page, page.contains("Paid Rs 320 by razorpay, payment " + paymentId));
    }

    @Test
    public void aPaidPlanShowsTheOffersOnTheStatusScreenWithTheirCodes() {
        signIn("9000000905");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentChargesActivityV2.class);
        intent.putExtra("payment_flow", 2);
        // as FreemiumPricingActivityV2.buyTier passes the plan it lists from the server
        FreemiumPlansResponse plans = call(callback -> ApiFactory.createDefaultService().getFreemiumPlans(Map.of("type", "all"), callback));
        intent.putExtra("freemium_tier", new Gson().toJson(plans.getTiers().get(1)));
        Activity charges = launch(PaymentChargesActivityV2.class, intent);
        Checkout.answerNextPaid();
        Activity status = pay(charges);
        settle();
        List<String> texts = visibleTexts(status.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("10% off on lab tests"));
        status.findViewById(R.id.tv_get_coupon_code).performClick();
        settle();
        assertTrue(visibleTexts(status.getWindow().getDecorView()).contains("LAB10"));
    }
}
