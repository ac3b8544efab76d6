// Stand-in for the Paytm payment SDK's merchant checksum URLs (billing stand-in, service not
// reachable here).
package com.paytm.pgsdk;

public class PaytmMerchant {

    private final String checksumGenerationUrl;
    private final String checksumVerificationUrl;

    public PaytmMerchant(String checksumGenerationUrl, String checksumVerificationUrl) {
        this.checksumGenerationUrl = checksumGenerationUrl;
        this.checksumVerificationUrl = checksumVerificationUrl;
    }
}
