// Stand-in for the Paytm payment SDK's transaction callback under the short name the payment screen
// uses (billing stand-in): the same callback, so it can be handed wherever that is taken.
package com.paytm.pgsdk;

public interface f extends PaytmPaymentTransactionCallback {
}
