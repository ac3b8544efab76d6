package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentChargesSplit {

    @Expose
    @SerializedName("paymentModes")
    private List<PaymentMode> paymentModes;
    @Expose
    @SerializedName("serviceCharges")
    private List<ServiceCharge> serviceCharges;
    @Expose
    @SerializedName("enterAmountFlag")
    private int enterAmountFlag;
    @Expose
    @SerializedName("grandTotal")
    private double grandTotal;

    public List<PaymentMode> getPaymentModes() {
        return paymentModes;
    }

    public List<ServiceCharge> getServiceCharges() {
        return serviceCharges;
    }

    public int getEnterAmountFlag() {
        return enterAmountFlag;
    }

    public double getGrandTotal() {
        return grandTotal;
    }
}
