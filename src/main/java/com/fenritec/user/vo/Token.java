/*
 * Carries one queue token as Gson reads it from or writes it to JSON: the queue and business it
 * belongs to, the user or group holding it, its number, status and join time, and its payment and
 * refund figures. Each field is paired with a getter and setter that read or store it directly, so
 * the object holds values and has no other behaviour. Numeric flags and ids are primitive ints, so
 * a key missing from the JSON reads as 0, while a missing text field reads as null. Dates and
 * times stay strings and are never parsed here.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Token {

    @Expose
    @SerializedName(value="queueId")
    private int queueId;
    @Expose
    @SerializedName(value="queueName")
    private String queueName;
    @Expose
    @SerializedName(value="appType")
    private int appType;
    @Expose
    @SerializedName(value="tokenId")
    private int tokenId;
    @Expose
    @SerializedName(value="tokenNumber")
    private int tokenNumber;
    /**
     * joinDate and joinTime are separate text values; this class never combines them or parses
     * them into a date.
     */
    @Expose
    @SerializedName(value="joinDate")
    private String joinDate;
    @Expose
    @SerializedName(value="joinTime")
    private String joinTime;
    @Expose
    @SerializedName(value="statusType")
    private String statusType;
    @Expose
    @SerializedName(value="verticalType")
    private String verticalType;
    @Expose
    @SerializedName(value="businessName")
    private String businessName;

    @Expose
    @SerializedName(value="userName")
    private String userName;
    @Expose
    @SerializedName(value="userMobile")
    private String userMobile;

    @Expose
    private int memberId;

    @Expose
    @SerializedName(value="tokenUser")
    private int tokenUser;
    @Expose
    @SerializedName(value="billingType")
    private int billingType;
    @Expose
    @SerializedName(value="enablePayments")
    private int enablePayments;

    @Expose
    @SerializedName(value="forcePayment")
    private int forcePayment;

    /**
     * userGroupName and userGroupMobile sit beside userName and userMobile; either pair may be
     * null when its keys are absent.
     */
    @Expose
    @SerializedName(value="userGroupName")
    private String userGroupName;

    @Expose
    @SerializedName(value="userGroupMobile")
    private String userGroupMobile;

    /**
     * Like memberId, businessId is keyed by its field name.
     */
    @Expose
    private int businessId;

    @Expose
    @SerializedName(value="businessAddress")
    private String businessAddress;

    /**
     * tokenQueueId is a separate number from queueId; both are stored as given, with no check that
     * they agree.
     */
    @Expose
    @SerializedName(value="tokenQueueId")
    private int tokenQueueId;

    /**
     * refundAmount is a double while onlineAmount and cashAmount below are ints, so only the
     * refund can hold a fractional value; Gson refuses a JSON number with a fraction for the int
     * fields.
     */
    @Expose
    @SerializedName(value="refundAmount")
    private double refundAmount;

    @Expose
    @SerializedName(value="onlineAmount")
    private int onlineAmount;

    @Expose
    @SerializedName(value="cashAmount")
    private int cashAmount;

    @Expose
    @SerializedName(value="tags")
    private String tags;

    @Expose
    @SerializedName(value="createdOn")
    private String createdOn;

    /**
     * isConfirmed is an int, not a boolean, so callers compare numbers; an absent key leaves it 0,
     * the same as an explicit 0.
     */
    @Expose
    @SerializedName(value="isConfirmed")
    private int isConfirmed;

    public boolean isLive;
    public boolean isHistory;

    /**
     * totalProcessTime is text, not a number or duration, so no arithmetic is done on it here.
     */
    @Expose
    @SerializedName(value="totalProcessTime")
    private String totalProcessTime;

    /**
     * Like isConfirmed, isAdvance is a numeric flag whose value when absent is 0.
     */
    @Expose
    @SerializedName(value="isAdvance")
    private int isAdvance;

    @Expose
    @SerializedName(value="tokenUserGroup")
    private String tokenUserGroup;


    public int getTokenId() {
        return tokenId;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public int getTokenQueueId() {
        return tokenQueueId;
    }

    public void setTokenQueueId(int tokenQueueId) {
        this.tokenQueueId = tokenQueueId;
    }

    public int getTokenNumber() {
        return tokenNumber;
    }

    public void setTokenNumber(int tokenNumber) {
        this.tokenNumber = tokenNumber;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }

    public String getVerticalType() {
        return verticalType;
    }

    public void setVerticalType(String verticalType) {
        this.verticalType = verticalType;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public int getTokenUser() {
        return tokenUser;
    }

    public void setTokenUser(int tokenUser) {
        this.tokenUser = tokenUser;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    public String getUserGroupMobile() {
        return userGroupMobile;
    }

    public void setUserGroupMobile(String userGroupMobile) {
        this.userGroupMobile = userGroupMobile;
    }

    public int getBillingType() {
        return billingType;
    }

    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }

    public int getEnablePayments() {
        return enablePayments;
    }

    public void setEnablePayments(int enablePayments) {
        this.enablePayments = enablePayments;
    }

    public int getForcePayment() {
        return forcePayment;
    }

    public void setForcePayment(int forcePayment) {
        this.forcePayment = forcePayment;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(double refundAmount) {
        this.refundAmount = refundAmount;
    }

    public int getOnlineAmount() {
        return onlineAmount;
    }

    public void setOnlineAmount(int onlineAmount) {
        this.onlineAmount = onlineAmount;
    }

    public int getCashAmount() {
        return cashAmount;
    }

    public void setCashAmount(int cashAmount) {
        this.cashAmount = cashAmount;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getTotalProcessTime() {
        return totalProcessTime;
    }

    public void setTotalProcessTime(String totalProcessTime) {
        this.totalProcessTime = totalProcessTime;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public int getIsAdvance() {
        return isAdvance;
    }

    public void setIsAdvance(int isAdvance) {
        this.isAdvance = isAdvance;
    }

    public int getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(int isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public String getTokenUserGroup() {
        return tokenUserGroup;
    }

    public void setTokenUserGroup(String tokenUserGroup) {
        this.tokenUserGroup = tokenUserGroup;
    }

    /**
     * The getter shares its name with the field it returns; bean tools see this as a boolean
     * property called live.
     */
    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setHistory(boolean history) {
        isHistory = history;
    }
}
