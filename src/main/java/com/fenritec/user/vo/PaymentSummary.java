package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentSummary {

    @Expose
    @SerializedName("billingId")
    private int billingId;
    @Expose
    @SerializedName("billingType")
    private int billingType;
    @Expose
    @SerializedName("isPaid")
    private int isPaid;
    @Expose
    @SerializedName("amount")
    private double amount;
    @Expose
    @SerializedName("total")
    private double total;
    @Expose
    @SerializedName("invoiceDate")
    private String invoiceDate;
    @Expose
    @SerializedName("invoiceLink")
    private String invoiceLink;
    @Expose
    @SerializedName("paymentGateway")
    private String paymentGateway;
    @Expose
    @SerializedName("paymentGatewayId")
    private String paymentGatewayId;

    public int getBillingId() {
        return billingId;
    }

    public int getBillingType() {
        return billingType;
    }

    public int getIsPaid() {
        return isPaid;
    }

    public double getAmount() {
        return amount;
    }

    public double getTotal() {
        return total;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getInvoiceLink() {
        return invoiceLink;
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public String getPaymentGatewayId() {
        return paymentGatewayId;
    }
}
