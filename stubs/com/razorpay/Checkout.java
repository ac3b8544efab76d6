// Billing stand-in for Razorpay Checkout (service not reachable here): no payment is taken. open()
// answers the opening activity, if it is a PaymentResultListener, later on the main looper: with
// onPaymentError (payment cancelled) unless a test called answerNextPaid() first, in which case the
// next payment succeeds with the payment id that call made.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class Checkout {

    private static String nextPaidId;

    public Checkout() {
    }

    public static void preload(Context context) {
    }

    public void setImage(int drawableRes) {
    }

    public void open(final Activity activity, JSONObject options) {
        final String paymentId = nextPaidId;
        nextPaidId = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(activity instanceof PaymentResultListener)) {
                    return;
                }
                PaymentResultListener listener = (PaymentResultListener) activity;
                if (paymentId != null) {
                    listener.onPaymentSuccess(paymentId);
                } else {
                    listener.onPaymentError(0, "Payment cancelled");
                }
            }
        });
    }

    /**
     * For tests only (nothing in the app calls it): the next open() answers paid. Returns the
     * payment id that answer will carry.
     */
    public static synchronized String answerNextPaid() {
        nextPaidId = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
        return nextPaidId;
    }
}
