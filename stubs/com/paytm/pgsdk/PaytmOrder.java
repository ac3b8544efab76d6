// Stand-in for the Paytm payment SDK's order (billing stand-in, service not reachable here): the
// order's parameters.
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    private final HashMap<String, String> params;

    public PaytmOrder(HashMap<String, String> params) {
        this.params = params;
    }

    String get(String key) {
        return params.get(key);
    }
}
