// Stand-in for Razorpay Checkout's result listener (billing stand-in, service not reachable here).
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String paymentId);

    void onPaymentError(int code, String response);
}
