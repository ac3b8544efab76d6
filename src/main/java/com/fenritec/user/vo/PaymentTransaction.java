package com.fenritec.user.vo;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

/**
 * Ids, flags and types are primitive ints, so a value that was never set reads as 0 and cannot be
 * told apart from an explicit zero.
 */
public class PaymentTransaction {

    @a_2
    @c(a = "billingId")
    private int billingId;
    @a_2
    @c(a = "invoiceId")
    private int invoiceId;
    @a_2
    @c(a = "tokenId")
    private int tokenId;
    @a_2
    @c(a = "billingHead")
    private String billingHead;
    @a_2
    @c(a = "total")
    private double total;
    /**
     * total and refundAmount are separate doubles. Nothing here keeps refundAmount at or below
     * total.
     */
    @a_2
    @c(a = "refundAmount")
    private double refundAmount;
    /**
     * invoiceDate, joinDate and joinTime are kept as Strings. This class neither parses nor checks
     * their format.
     */
    @a_2
    @c(a = "invoiceDate")
    private String invoiceDate;
    /**
     * isPaid is an int rather than a boolean, so any number can be stored, not just 0 or 1.
     */
    @a_2
    @c(a = "isPaid")
    private int isPaid;
    @a_2
    @c(a = "queueName")
    private String queueName;
    @a_2
    @c(a = "billingType")
    private int billingType;
    @a_2
    @c(a = "joinTime")
    private String joinTime;
    @a_2
    @c(a = "joinDate")
    private String joinDate;
    @a_2
    @c(a = "queueId")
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
