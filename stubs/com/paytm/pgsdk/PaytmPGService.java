// Billing stand-in for the Paytm payment service (service not reachable here): no payment is
// taken. startPaymentTransaction answers the callback later on the main looper as a failed
// transaction (STATUS TXN_FAILURE) unless a test called answerNextPaid() first, in which case the
// next transaction succeeds (STATUS TXN_SUCCESS) with the transaction id that call made.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class PaytmPGService {

    private static String nextPaidId;

    private PaytmOrder order;

    private PaytmPGService() {
    }

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, PaytmMerchant merchant, Object certificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean headerFlag, boolean checksumFlag,
            final PaytmPaymentTransactionCallback callback) {
        final String transactionId = nextPaidId;
        nextPaidId = null;
        final Bundle response = new Bundle();
        response.putString("ORDERID", order.get("ORDER_ID"));
        response.putString("TXNAMOUNT", order.get("TXN_AMOUNT"));
        if (transactionId != null) {
            response.putString("STATUS", "TXN_SUCCESS");
            response.putString("TXNID", transactionId);
            response.putString("RESPMSG", "Txn Success");
        } else {
            response.putString("STATUS", "TXN_FAILURE");
            response.putString("RESPMSG", "Transaction failed");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (transactionId != null) {
                    callback.a(response);
                } else {
                    callback.a("Transaction failed", response);
                }
            }
        });
    }

    /**
     * For tests only (nothing in the app calls it): the next transaction answers paid. Returns the
     * transaction id that answer will carry.
     */
    public static synchronized String answerNextPaid() {
        StringBuilder id = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            id.append(random.nextInt(10));
        }
        nextPaidId = id.toString();
        return nextPaidId;
    }
}
