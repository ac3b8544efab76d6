package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentCreateSplit {

    @Expose
    @SerializedName("billingDetails")
    private List<BillingDetails> billingDetails;
    @Expose
    @SerializedName("paymentAmounts")
    private List<PaymentAmount> paymentAmounts;

    public List<BillingDetails> getBillingDetails() {
        return billingDetails;
    }

    public List<PaymentAmount> getPaymentAmounts() {
        return paymentAmounts;
    }
}
