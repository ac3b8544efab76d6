package com.fenritec.user.view.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.PaymentTransaction;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.UserPayments;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.razorpay.Checkout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helpers for the payment and tier tests: a signed-in user, the app's own API calls, the payment
 * screens' steps. A tall screen, so the texts below the fold of the payment screens count as seen.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class PaymentTestBase extends AppTest {

    protected int signIn(String mobile) {
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        Login login = signIn("Asha", mobile, 1);
        return login.getUser().getUserId();
    }

    /** Holds a slot on a force-payment queue as BusinessProfileActivity's createScheduledToken does. */
    protected void holdSlot(int userId, int slotId) {
        JsonObject params = new JsonObject();
        params.addProperty("queueId", 301);
        params.addProperty("userId", userId);
        params.addProperty("joinDate", LocalDate.now().toString());
        params.addProperty("joinTime", "16:00:00");
        params.addProperty("slotId", slotId);
        call(callback -> ApiFactory.createDefaultService().scheduleToken(params, (Callback) callback));
    }

    /** The payment screen as BusinessProfileActivity.openPayment starts it after the hold. */
    protected PaymentChargesActivityV2 openBookingPayment() {
        Business business = new Business();
        business.setQueueId(301);
        business.setQueueName("Dr. Anjali Desai");
        business.setTokenId(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentChargesActivityV2.class);
        intent.putExtra("business", new Gson().toJson(business));
        intent.putExtra("payment_flow", 1);
        return launch(PaymentChargesActivityV2.class, intent);
    }

    protected static void pickMode(Activity activity, String name) {
        RecyclerView modes = activity.findViewById(R.id.layout_pay_modes);
        for (int i = 0; i < modes.getChildCount(); i++) {
            if (visibleTexts(modes.getChildAt(i)).contains(name)) modes.getChildAt(i).performClick();
        }
    }

    /** Pays on the charges screen and returns the status screen it opens. */
    protected Activity pay(Activity charges) {
        charges.findViewById(R.id.button_pay_sticky).performClick();
        settle();
        return next();
    }

    /** Calls the app's own API and waits for the answer. */
    protected <T> T call(java.util.function.Consumer<Callback<BaseVo<T>>> request) {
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
    protected List<String> paidBills(int userId) {
        UserPayments payments = call(callback -> ApiFactory.createDefaultService().getUserTransactions(Map.of("userId", userId), callback));
        List<String> rows = new ArrayList<>();
        for (PaymentTransaction t : payments.getUserTransactions()) rows.add(t.getTokenId() + " " + t.getBillingHead() + " " + t.getTotal());
        return rows;
    }

    /** A token booked on a walk-in queue as BusinessProfileActivity's createToken books it. */
    protected Token book(int userId, int queueId) {
        JsonObject params = new JsonObject();
        params.addProperty("tokenQueueId", queueId);
        params.addProperty("tokenUserId", userId);
        params.addProperty("userName", "Asha");
        params.addProperty("userMobile", prefs().getString("com.fenritec.user.data.user.mobile", ""));
        params.addProperty("joinDate", LocalDate.now().toString());
        return call(callback -> ApiFactory.createDefaultService().createToken(params, callback));
    }

    /** A force-payment booking paid through the payment screen with a test-set paid answer. */
    protected void bookPaid(int userId) {
        holdSlot(userId, 12);
        PaymentChargesActivityV2 charges = openBookingPayment();
        Checkout.answerNextPaid();
        pay(charges);
    }

    /** The live tab of the main screen, and the Pay button of its only token. */
    protected Activity liveTab() {
        Activity main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        return main;
    }

    protected static View payButton(Activity main) {
        return main.findViewById(R.id.btn_make_payment);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
