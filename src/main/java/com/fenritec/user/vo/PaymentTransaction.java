/*
 * Maps one JSON record of thirteen keys onto fields through Gson annotations whose keys equal the
 * field names, with one getter and setter per field and no logic. Numbers are primitives, so an
 * absent numeric key reads 0 or 0.0, while an absent string stays null.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentTransaction {

    @Expose
    @SerializedName("billingId")
    private int billingId;
    @Expose
    @SerializedName("invoiceId")
    private int invoiceId;
    @Expose
    @SerializedName("tokenId")
    private int tokenId;
    @Expose
    @SerializedName("billingHead")
    private String billingHead;
    @Expose
    @SerializedName("total")
    private double total;
    /**
     * Stored beside total, and no method subtracts one from the other. A net figure, e.g. total
     * 100.0 with refundAmount 20.0 giving 80.0, must be computed by the caller.
     */
    @Expose
    @SerializedName("refundAmount")
    private double refundAmount;
    /**
     * Dates and times are kept as the strings received and never parsed, so any comparison or
     * arithmetic needs the caller to parse them.
     */
    @Expose
    @SerializedName("invoiceDate")
    private String invoiceDate;
    /**
     * An int flag, not a boolean. Gson reads it as a number, so a JSON true or false under this
     * key makes parsing fail.
     */
    @Expose
    @SerializedName("isPaid")
    private int isPaid;
    @Expose
    @SerializedName("queueName")
    private String queueName;
    @Expose
    @SerializedName("billingType")
    private int billingType;
    @Expose
    @SerializedName("joinTime")
    private String joinTime;
    @Expose
    @SerializedName("joinDate")
    private String joinDate;
    /**
     * Same key and int type as QueueProfile's queueId, so records can be matched to a profile by
     * plain equality.
     */
    @Expose
    @SerializedName("queueId")
    private int queueId;

    public int getBillingId() {
        return billingId;
    }

    public void setBillingId(int billingId) {
        this.billingId = billingId;
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(int invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getBillingHead() {
        return billingHead;
    }

    public void setBillingHead(String billingHead) {
        this.billingHead = billingHead;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(double refundAmount) {
        this.refundAmount = refundAmount;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(int isPaid) {
        this.isPaid = isPaid;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getTokenId() {
        return tokenId;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public int getBillingType() {
        return billingType;
    }

    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }

    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }

    public String getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }
}
