/*
 * Describes the live state of one token for Gson: its position in the queue, timing, queue and
 * business details, booking and cancellation limits, and payment figures with a list of payment
 * summaries. Fields are paired with getters and setters that read or store them directly, with no
 * validation. Some counts and ids are Integer, so an absent key stays null and can be told apart
 * from 0; the int fields read 0 when missing. The queue profile and payment summaries are read
 * from nested JSON.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TokenLive {

    /**
     * tokenId is a primitive int while queueId and tokenNumber are Integer, so a missing tokenId
     * reads as 0 but a missing queueId or tokenNumber reads as null; callers unboxing the Integer
     * getters must handle null.
     */
    @Expose
    @SerializedName(value="tokenId")
    private int tokenId;

    /**
     * peopleAheadOfYou and changeInPeopleAhead are stored as received; nothing here computes one
     * from the other.
     */
    @Expose
    @SerializedName(value="peopleAheadOfYou")
    private Integer peopleAheadOfYou;

    @Expose
    @SerializedName(value="joinDate")
    private String joinDate;

    @Expose
    @SerializedName(value="joinTime")
    private String joinTime;

    /**
     * avgServingTime is a number while eta further down is text; this class does not derive one
     * from the other.
     */
    @Expose
    @SerializedName(value="avgServingTime")
    private Integer avgServingTime;

    /**
     * createdOn is kept as a string alongside joinDate and joinTime; none of the three is parsed
     * or checked here.
     */
    @Expose
    @SerializedName(value="createdOn")
    private String createdOn;

    @Expose
    @SerializedName(value="queueId")
    private Integer queueId;

    @Expose
    @SerializedName(value="businessName")
    private String businessName;

    @Expose
    @SerializedName(value="queueName")
    private String queueName;

    @Expose
    @SerializedName(value="tokenNumber")
    private Integer tokenNumber;

    @Expose
    @SerializedName(value="statusType")
    private String statusType;

    @Expose
    @SerializedName(value="lastCompleted")
    private String lastCompleted;

    /**
     * queueStatus and message are free text stored as received.
     */
    @Expose
    @SerializedName(value="queueStatus")
    private String queueStatus;

    @Expose
    @SerializedName(value="message")
    private String message;

    /**
     * stopQueue, like the other Integer flags enablePayments, isPaid and forcePayment, can be
     * null; comparing it with == to an int unboxes it and throws NullPointerException when it is
     * null.
     */
    @Expose
    @SerializedName(value="stopQueue")
    private Integer stopQueue;

    /**
     * enableAdvanceBooking and enableAdvanceBookingForToday are primitive ints, so they read 0
     * when missing, while advanceBookingDays is an Integer that stays null.
     */
    @Expose
    @SerializedName(value="enableAdvanceBooking")
    private int enableAdvanceBooking;

    @Expose
    @SerializedName(value="enableAdvanceBookingForToday")
    private int enableAdvanceBookingForToday;

    @Expose
    @SerializedName(value="advanceBookingDays")
    private Integer advanceBookingDays;

    @Expose
    @SerializedName(value="verticalType")
    private String verticalType;

    @Expose
    @SerializedName(value="enablePayments")
    private Integer enablePayments;

    @Expose
    @SerializedName(value="changeInPeopleAhead")
    private Integer changeInPeopleAhead;

    /**
     * billAmount is a whole-number Integer while refundAmount is a double, so only the refund
     * keeps a fractional part; Gson cannot read a fractional bill value from the JSON into this
     * field.
     */
    @Expose
    @SerializedName(value="billAmount")
    private Integer billAmount;

    @Expose
    @SerializedName(value="isPaid")
    private Integer isPaid;

    @Expose
    @SerializedName(value="forcePayment")
    private Integer forcePayment;

    @Expose
    private double refundAmount;

    /**
     * queueProfile is null when the JSON has no queueProfile object.
     */
    @Expose
    @SerializedName(value="queueProfile")
    private QueueProfile queueProfile;

    /**
     * The JSON key billingSummary differs from the field and accessor name paymentSummaries, so a
     * search for the key will not find the getter; the field stays null, not empty, when the key
     * is absent.
     */
    @Expose
    @SerializedName(value="billingSummary")
    private ArrayList<PaymentSummary> paymentSummaries;

    @Expose
    @SerializedName(value="userName")
    private String userName;

    /**
     * tokenMetadata is a plain string; any structure inside it is left for the caller to parse.
     */
    @Expose
    @SerializedName(value="tokenMetadata")
    private String tokenMetadata;

    @Expose
    @SerializedName(value="userGroupName")
    private String userGroupName;

    /**
     * userId, groupId and businessId are primitive ints, so 0 stands for both an explicit 0 and a
     * missing key.
     */
    @Expose
    @SerializedName(value="userId")
    private int userId;

    @Expose
    @SerializedName(value="groupId")
    private int groupId;

    @Expose
    @SerializedName(value="businessId")
    private int businessId;

    @Expose
    @SerializedName(value="billingType")
    private int billingType;

    @Expose
    @SerializedName(value="cityName")
    private String cityName;

    /**
     * appType is an int here as in Token, so both classes carry it with the same type.
     */
    @Expose
    @SerializedName(value="appType")
    private int appType;

    @Expose
    @SerializedName(value="eta")
    private String eta;

    /**
     * cancellationThreshold and currentCancellations are stored side by side as ints and are never
     * compared here; UserPreference uses the same currentCancellations key.
     */
    @Expose
    @SerializedName(value="cancellationThreshold")
    private int cancellationThreshold;

    @Expose
    @SerializedName(value="currentCancellations")
    private int currentCancellations;

    /**
     * slotGroupId is numeric and timeSlotGroup is text; they are stored independently, with no
     * check that they refer to the same group.
     */
    @Expose
    @SerializedName(value="slotGroupId")
    private int slotGroupId;

    @Expose
    @SerializedName(value="timeSlotGroup")
    private String timeSlotGroup;

    public int getTokenId() {
        return tokenId;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public Integer getPeopleAheadOfYou() {
        return peopleAheadOfYou;
    }

    public void setPeopleAheadOfYou(Integer peopleAheadOfYou) {
        this.peopleAheadOfYou = peopleAheadOfYou;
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

    public Integer getAvgServingTime() {
        return avgServingTime;
    }

    public void setAvgServingTime(Integer avgServingTime) {
        this.avgServingTime = avgServingTime;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public Integer getQueueId() {
        return queueId;
    }

    public void setQueueId(Integer queueId) {
        this.queueId = queueId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Integer getTokenNumber() {
        return tokenNumber;
    }

    public void setTokenNumber(Integer tokenNumber) {
        this.tokenNumber = tokenNumber;
    }

    public String getLastCompleted() {
        return lastCompleted;
    }

    public void setLastCompleted(String lastCompleted) {
        this.lastCompleted = lastCompleted;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getQueueStatus() {
        return queueStatus;
    }

    public void setQueueStatus(String queueStatus) {
        this.queueStatus = queueStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getStopQueue() {
        return stopQueue;
    }

    public void setStopQueue(Integer stopQueue) {
        this.stopQueue = stopQueue;
    }

    public int getEnableAdvanceBooking() {
        return enableAdvanceBooking;
    }

    public void setEnableAdvanceBooking(int enableAdvanceBooking) {
        this.enableAdvanceBooking = enableAdvanceBooking;
    }

    public int getEnableAdvanceBookingForToday() {
        return enableAdvanceBookingForToday;
    }

    public void setEnableAdvanceBookingForToday(int enableAdvanceBookingForToday) {
        this.enableAdvanceBookingForToday = enableAdvanceBookingForToday;
    }

    public Integer getAdvanceBookingDays() {
        return advanceBookingDays;
    }

    public void setAdvanceBookingDays(Integer advanceBookingDays) {
        this.advanceBookingDays = advanceBookingDays;
    }

    public String getVerticalType() {
        return verticalType;
    }

    public void setVerticalType(String verticalType) {
        this.verticalType = verticalType;
    }

    public Integer getEnablePayments() {
        return enablePayments;
    }

    public void setEnablePayments(Integer enablePayments) {
        this.enablePayments = enablePayments;
    }

    public Integer getChangeInPeopleAhead() {
        return changeInPeopleAhead;
    }

    public void setChangeInPeopleAhead(Integer changeInPeopleAhead) {
        this.changeInPeopleAhead = changeInPeopleAhead;
    }

    public Integer getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(Integer billAmount) {
        this.billAmount = billAmount;
    }

    public Integer getForcePayment() {
        return forcePayment;
    }

    public void setForcePayment(Integer forcePayment) {
        this.forcePayment = forcePayment;
    }

    public Integer getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(Integer isPaid) {
        this.isPaid = isPaid;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(double refundAmount) {
        this.refundAmount = refundAmount;
    }

    public QueueProfile getQueueProfile() {
        return queueProfile;
    }

    public void setQueueProfile(QueueProfile queueProfile) {
        this.queueProfile = queueProfile;
    }

    /**
     * Returns the stored ArrayList itself, so changes made through the returned list alter this
     * object.
     */
    public ArrayList<PaymentSummary> getPaymentSummaries() {
        return paymentSummaries;
    }

    /**
     * Stores the given list as is; it may be null, and later changes made by the caller show
     * through here.
     */
    public void setPaymentSummaries(ArrayList<PaymentSummary> paymentSummaries) {
        this.paymentSummaries = paymentSummaries;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTokenMetadata() {
        return tokenMetadata;
    }

    public void setTokenMetadata(String tokenMetadata) {
        this.tokenMetadata = tokenMetadata;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public int getBillingType() {
        return billingType;
    }

    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public int getCancellationThreshold() {
        return cancellationThreshold;
    }

    public void setCancellationThreshold(int cancellationThreshold) {
        this.cancellationThreshold = cancellationThreshold;
    }

    public int getCurrentCancellations() {
        return currentCancellations;
    }

    public void setCurrentCancellations(int currentCancellations) {
        this.currentCancellations = currentCancellations;
    }

    public int getSlotGroupId() {
        return slotGroupId;
    }

    public void setSlotGroupId(int slotGroupId) {
        this.slotGroupId = slotGroupId;
    }

    public String getTimeSlotGroup() {
        return timeSlotGroup;
    }

    public void setTimeSlotGroup(String timeSlotGroup) {
        this.timeSlotGroup = timeSlotGroup;
    }
}
