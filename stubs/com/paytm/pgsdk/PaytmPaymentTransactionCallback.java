// Stand-in for the Paytm payment SDK's transaction callback (billing stand-in, service not
// reachable here). Method meanings as the app's callback reads them.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {

    /**
     * Transaction succeeded; the response bundle.
     */
    void a(Bundle response);

    /**
     * Transaction failed; a message and the response bundle.
     */
    void a(String message, Bundle response);

    /**
     * Some UI error occurred.
     */
    void b(String message);

    /**
     * Network not available.
     */
    void a();

    /**
     * Client authentication failed.
     */
    void a(String message);

    /**
     * Error loading the payment web page.
     */
    void a(int errorCode, String description, String failingUrl);

    /**
     * Back pressed, transaction cancelled.
     */
    void b();
}
