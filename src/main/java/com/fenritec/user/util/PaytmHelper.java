/*
 * Starts a Paytm payment. startPayment fills in the merchant settings for the build environment
 * and packs the order, customer and amount into the parameter map the SDK expects. It then hands
 * that map, together with the checksum generate and verify endpoints, to PaytmPGService. The
 * result reaches the caller through the transaction callback passed in.
 */
package com.fenritec.user.util;

import android.content.Context;

import com.paytm.pgsdk.PaytmMerchant;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.util.HashMap;

public class PaytmHelper {

    /**
     * These fields are filled in on each startPayment call, not in the constructor, so they stay
     * unset until the first payment.
     */
    private PaytmPGService paytmService;
    private String merchantId;
    private String channelId;
    private String industryType;
    private String website;
    private String theme;
    private Context context;

    private String checksumUrl;
    private String verifyUrl;

    public PaytmHelper(Context context) {
        this.context = context;
    }

    public void startPayment(
        String orderId, String custId, int amount,
        String email, String mobile, PaytmPaymentTransactionCallback listener) {
        // The build environment is fixed to production.
        switch ("production") {
            case "staging":
            case "demo":
                merchantId = "YOUR_PAYTM_STAGING_MID";
                channelId = "WAP";
                industryType = "Retail";
                website = "YOUR_PAYTM_STAGING_WEBSITE";
                theme = "merchant";
                checksumUrl = "https://checksum.example/staging/generate/checksum";
                verifyUrl = "https://checksum.example/staging/verify/checksum";
                paytmService = PaytmPGService.getStagingService();
                break;
            case "production":
                merchantId = "YOUR_PAYTM_PRODUCTION_MID";
                channelId = "WAP";
                industryType = "Retail110";
                website = "YOUR_PAYTM_PRODUCTION_WEBSITE";
                theme = "merchant";
                checksumUrl = "https://checksum.example/generate/checksum";
                verifyUrl = "https://checksum.example/verify/checksum";
                paytmService = PaytmPGService.getProductionService();
                break;
            default:
                break;
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ORDER_ID", orderId);
        paramMap.put("MID", merchantId);
        paramMap.put("CUST_ID", custId);
        paramMap.put("CHANNEL_ID", channelId);
        paramMap.put("INDUSTRY_TYPE_ID", industryType);
        paramMap.put("WEBSITE", website);
        // The amount is an int sent as its decimal string, so 250 becomes "250" with no fractional
        // part.
        paramMap.put("TXN_AMOUNT", String.valueOf(amount));
        paramMap.put("THEME", theme);
        paramMap.put("EMAIL", email);
        paramMap.put("MOBILE_NO", mobile);
        PaytmOrder order = new PaytmOrder(paramMap);
        // Carries the two checksum endpoints that the SDK calls to generate and verify the order's
        // checksum.
        PaytmMerchant transactionCallback = new PaytmMerchant(checksumUrl, verifyUrl);
        // initialize must run before startPaymentTransaction, which then opens the payment flow in
        // the given context.
        paytmService.initialize(order, transactionCallback, null);
        paytmService.startPaymentTransaction(context, true, true, listener);
    }
}
