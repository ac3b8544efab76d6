/*
 * Holds one refund rule as five text fields that Gson maps to and from JSON under the keys named
 * in each @SerializedName; the getters and setters only read and store the fields, with no checks
 * or conversion.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RefundPolicy {
    /**
     * Every field starts null and stays null when its key is absent from the JSON being read.
     */
    @Expose
    @SerializedName(value = "timeLimit")
    private String timeLimit;

    @Expose
    @SerializedName(value = "timeDescription")
    private String timeDescription;

    /**
     * Kept as a String, so any amount format in the JSON passes through unparsed; Token and
     * TokenLive hold their refundAmount as a double instead.
     */
    @Expose
    @SerializedName(value = "refundAmount")
    private String refundAmount;

    @Expose
    @SerializedName(value = "refundDescription")
    private String refundDescription;

    @Expose
    @SerializedName(value = "tokenRefundDescription")
    private String tokenRefundDescription;

    public String getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = timeLimit;
    }

    public String getTimeDescription() {
        return timeDescription;
    }

    public void setTimeDescription(String timeDescription) {
        this.timeDescription = timeDescription;
    }

    public String getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(String refundAmount) {
        this.refundAmount = refundAmount;
    }

    public String getRefundDescription() {
        return refundDescription;
    }

    public void setRefundDescription(String refundDescription) {
        this.refundDescription = refundDescription;
    }

    public String getTokenRefundDescription() {
        return tokenRefundDescription;
    }

    public void setTokenRefundDescription(String tokenRefundDescription) {
        this.tokenRefundDescription = tokenRefundDescription;
    }

}
