package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentVerifySplit {

    @Expose
    @SerializedName("gatewayOrderId")
    private String gatewayOrderId;

    public String getGatewayOrderId() {
        return gatewayOrderId;
    }
}
