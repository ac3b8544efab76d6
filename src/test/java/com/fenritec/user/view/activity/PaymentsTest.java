/*
 * Tests the app's payment flows against the test server: paying for a held booking slot, paying
 * later from the live tab, a second payment with an entered amount, the payment history and its
 * invoice page, recycled history rows, and a plan purchase with offers. Each test signs in and
 * sets up server state through the base class's API calls, then drives the charges screen, the
 * status screen and the screens that open them. A paid outcome happens only after
 * `Checkout.answerNextPaid` or `PaytmPGService.answerNextPaid`; without it the attempt ends on the
 * failure screen with a retry option. Results are handed back by hand, from the status screen to
 * the charges screen to its opener, and the server's bill list confirms what was charged.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.view.fragment.PaymentTransactionsFragment;
import com.fenritec.user.vo.PaymentAmount;
import com.fenritec.user.vo.PaymentConfirmSplit;
import com.fenritec.user.vo.PaymentCreateSplit;
import com.fenritec.user.vo.PaymentVerifySplit;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paytm.pgsdk.PaytmPGService;
import com.razorpay.Checkout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class PaymentsTest extends PaymentTestBase {

    @Test
    public void payForBookingFailsWithRetryThenATestSetPaidAnswerMakesTheToken() {
        int userId = signIn("9000000901");
        holdSlot(userId, 11);
        PaymentChargesActivityV2 charges = openBookingPayment();
        List<String> texts = visibleTexts(charges.getWindow().getDecorView());
        // The list of texts is passed as the message, so a failure shows what the screen actually
        // displayed.
        assertTrue(texts.toString(), texts.contains("Consultation fees") && texts.contains("More than 6 hours before"));
        pickMode(charges, "Net banking");

        // No paid answer has been set yet, so this first attempt fails, shows Retry, and records
        // no bill.
        Activity status = pay(charges);
        assertTrue(status instanceof PaymentStatusActivityV2);
        texts = visibleTexts(status.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(status.getString(R.string.transaction_failure)));
        assertTrue(status.findViewById(R.id.layout_retry).isShown());
        assertEquals(List.of(), paidBills(userId));

        // Retry finishes the status screen; the charges screen gets its result, stays open, and
        // can pay again.
        status.findViewById(R.id.layout_retry).performClick();
        returnResult(status, charges);
        assertFalse(charges.isFinishing());

        // The gateway's payment id is kept so the test can check it is shown on the success
        // screen.
        String paymentId = Checkout.answerNextPaid();
        status = pay(charges);
        texts = visibleTexts(status.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(status.getString(R.string.transaction_success)) && texts.contains(paymentId)
                && texts.contains(status.getString(R.string.rs_new) + "320"));
        assertFalse(status.findViewById(R.id.layout_retry).isShown());

        // Going back from a successful status finishes the charges screen, and its result carries
        // the new token's id and number.
        status.onBackPressed();
        returnResult(status, charges);
        assertTrue(charges.isFinishing());
        Intent result = shadowOf(charges).getResultIntent();
        assertTrue(texts.toString(), result.getIntExtra("tokenNumber", 0) > 0 && texts.contains("" + result.getIntExtra("tokenNumber", 0)));
        // Bills are formatted as "tokenId billingHead total"; the total is a decimal, so 320
        // appears as "320.0".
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
        // This queue lists only the Paytm wallet, and no mode is selected at first.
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
        // The charges result has to reach the main screen before the live tab redraws the token as
        // paid, with its amount of 200.
        returnResult(charges, main);
        settle();
        assertEquals(View.GONE, payButton(main).getVisibility());
        assertEquals(main.getString(R.string.paid), ((TextView) main.findViewById(R.id.tv_paid)).getText().toString());
        assertEquals(main.getString(R.string.rs_new) + "200", ((TextView) main.findViewById(R.id.tv_booking_charges_amount)).getText().toString());
    }

    @Test
    public void payingAgainForAForcePaymentTokenTakesTheAmountTheUserEnters() {
        int userId = signIn("9000000902");
        // One 320 booking payment is made first, so the Pay button on this token opens amount
        // entry instead of the fixed charges.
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
        // Both payments land on the same token, and the server lists the 150 payment before the
        // 320 one.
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
        // The transaction id shown is the gateway payment id, which starts with "pay_".
        assertTrue(paymentId, paymentId.startsWith("pay_"));
        assertTrue(visibleTexts(details.getWindow().getDecorView()).contains(details.getString(R.string.rs_new) + "320"));

        details.findViewById(R.id.btn_view_invoice).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The invoice URL is fetched directly, and the page must mention the amount, the gateway
        // and this payment id.
        String page = new String(new java.net.URL(web.getStringExtra("url_to_be_loaded_in_web_view")).openStream().readAllBytes());
        assertTrue(page, page.contains("Paid Rs 320 by razorpay, payment " + paymentId));
    }

    @Test
    @Config(qualifiers = "w360dp-h240dp")
    public void paymentHistoryRowsReusedFromThePlansRowCanBeTappedAgain() {
        int userId = signIn("9000000906");
        Token token = book(userId, 201);
        // Five token payments plus one plan payment give more rows than fit; the plan row is
        // listed first.
        for (int i = 0; i < 5; i++) payOnline(userId, token);
        Checkout.answerNextPaid();
        pay(launch(PaymentChargesActivityV2.class, planPayment()));
        FragmentLauncherActivity.setFragmentClassName(PaymentTransactionsFragment.class.getName());
        Activity history = launch(FragmentLauncherActivity.class);
        RecyclerView rows = history.findViewById(R.id.recycler_view_transactions);
        assertEquals("Linewise Membership", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        // the plan's row, scrolled off, is reused for the token's payments below it: they open their details
        rows.scrollBy(0, 3000);
        settle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            assertTrue(row.isClickable() && row.findViewById(R.id.img_chevron).getVisibility() == View.VISIBLE);
        }
    }

    /** Pays the token's charges online through the payment API, as the payment screen calls it. */
    private void payOnline(int userId, Token token) {
        // Gson's lenient parser accepts the unquoted keys and single quotes used in these JSON
        // strings.
        JsonObject body = new JsonParser().parse("{customerId:" + userId + ",customerType:1,countryId:1,paymentMode:1,queueId:"
                + token.getQueueId() + ",tokenId:" + token.getTokenId() + ",charges:[{amount:100,billingHead:'business'}]}").getAsJsonObject();
        PaymentAmount bill = this.<PaymentCreateSplit>call(callback -> ApiFactory.createDefaultService().createSplitPayment(body, callback)).getPaymentAmounts().get(0);
        // The verify step refers to the bill the create step returned, by its id and total,
        // instead of the raw charge.
        body.getAsJsonArray("charges").set(0, new JsonParser().parse("{billingId:" + bill.getBillingId() + ",amount:" + bill.getTotal() + "}"));
        String order = this.<PaymentVerifySplit>call(callback -> ApiFactory.createDefaultService().verifySplitPayment(body, callback)).getGatewayOrderId();
        // The gateway payment id is "pay_" followed by the order id without its first six
        // characters.
        this.<PaymentConfirmSplit>call(callback -> ApiFactory.createDefaultService().confirmSplitPayment(new JsonParser().parse("{gatewayOrderId:'" + order
                + "',paymentGateway:'razorpay',paymentStatus:'captured',paymentGatewayId:'pay_" + order.substring(6) + "'}").getAsJsonObject(), callback));
    }

    /** The plan's payment screen, as FreemiumPricingActivityV2.buyTier starts it with a plan it lists from the server. */
    private Intent planPayment() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentChargesActivityV2.class);
        // Payment flow 2 is the plan purchase; the booking payment uses 1.
        intent.putExtra("payment_flow", 2);
        FreemiumPlansResponse plans = call(callback -> ApiFactory.createDefaultService().getFreemiumPlans(Map.of("type", "all"), callback));
        // The second tier of the server's full plan list is sent as JSON, as the pricing screen
        // does.
        intent.putExtra("freemium_tier", new Gson().toJson(plans.getTiers().get(1)));
        return intent;
    }

    @Test
    public void aPaidPlanShowsTheOffersOnTheStatusScreenWithTheirCodes() {
        signIn("9000000905");
        Activity charges = launch(PaymentChargesActivityV2.class, planPayment());
        Checkout.answerNextPaid();
        Activity status = pay(charges);
        settle();
        List<String> texts = visibleTexts(status.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("10% off on lab tests"));
        // The coupon code is hidden until this link is tapped.
        status.findViewById(R.id.tv_get_coupon_code).performClick();
        settle();
        assertTrue(visibleTexts(status.getWindow().getDecorView()).contains("LAB10"));
    }
}
