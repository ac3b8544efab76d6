/*
 * Maps one JSON object onto billing figures and a nested list of QueueService entries through Gson
 * annotations whose keys equal the field names. grandTotal, total, tax and discountAmount are
 * stored as received and no method derives one from another, so each setter changes only its own
 * field.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PaymentAmount {

    @Expose
    @SerializedName("billingId")
    private int billingId;

    @Expose
    @SerializedName("billingHead")
    private String billingHead;
    /**
     * Primitive doubles, so an absent key reads 0.0, and a missing amount looks the same as a real
     * zero.
     */
    @Expose
    @SerializedName("total")
    private double total;
    @Expose
    @SerializedName("tax")
    private double tax;
    @Expose
    @SerializedName("grandTotal")
    private double grandTotal;
    @Expose
    @SerializedName("enterAmountFlag")
    private int enterAmountFlag;
    @Expose
    @SerializedName("discountAmount")
    private double discountAmount;

    /**
     * Starts as an empty ArrayList, so when the key is absent the getter returns an empty list
     * rather than null. Passing null to the setter replaces it with null.
     */
    @Expose
    @SerializedName("queueServices")
    private List<QueueService> queueServices = new ArrayList<>();

    public List<QueueService> getQueueServices() {
        return queueServices;
    }

    public void setQueueServices(List<QueueService> queueServices) {
        this.queueServices = queueServices;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public int getEnterAmountFlag() {
        return enterAmountFlag;
    }

    public void setEnterAmountFlag(int enterAmountFlag) {
        this.enterAmountFlag = enterAmountFlag;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getBillingHead() {
        return billingHead;
    }

    public void setBillingHead(String billingHead) {
        this.billingHead = billingHead;
    }

    public int getBillingId() {
        return billingId;
    }

    public void setBillingId(int billingId) {
        this.billingId = billingId;
    }
}
