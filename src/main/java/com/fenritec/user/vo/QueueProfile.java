/*
 * Maps one JSON object onto identity, contact, location, image, status, booking, payment and
 * cancellation fields, plus a nested list of LiveAlert objects, through Gson annotations whose
 * keys equal the field names. There is no logic: each getter and setter reads or writes one field,
 * so no rule ties related values together. Primitive int and double fields read as 0 or 0.0 when
 * their key is absent, while String and Integer fields stay null.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QueueProfile {



    /**
     * businessId and queueId are primitive ints, so an absent key reads 0, which callers cannot
     * tell from an id of 0 sent in the JSON.
     */
    @Expose
    @SerializedName("businessId")
    private int businessId;
    @Expose
    @SerializedName("queueId")
    private int queueId;
    @Expose
    @SerializedName("businessName")
    private String businessName;
    @Expose
    @SerializedName("queueName")
    private String queueName;
    /**
     * Contact strings are stored as received; nothing here checks their format.
     */
    @Expose
    @SerializedName("mobile")
    private String mobile;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("address")
    private String address;
    @Expose
    @SerializedName("location")
    private String location;
    /**
     * Primitive doubles: with both keys absent the coordinates read (0.0, 0.0), a real point, so a
     * missing location never shows up as null here.
     */
    @Expose
    @SerializedName("businessLatitude")
    private double businessLatitude;
    @Expose
    @SerializedName("businessLongitude")
    private double businessLongitude;
    @Expose
    @SerializedName("profileImage")
    private String profileImage;
    /**
     * profileImage and thumbnail are separate; neither getter falls back to the other when one is
     * null.
     */
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    /**
     * tags, timings and metadata are typed String, so any structure inside them must be decoded by
     * the caller. A JSON object or array under these keys makes Gson reject the input.
     */
    @Expose
    @SerializedName("tags")
    private String tags;
    @Expose
    @SerializedName("timings")
    private String timings;
    @Expose
    @SerializedName("metadata")
    private String metadata;
    /**
     * Boxed, unlike the int flags, so null means the key was absent. Unboxing a null status into
     * an int throws NullPointerException.
     */
    @Expose
    @SerializedName("businessStatus")
    private Integer businessStatus;
    @Expose
    @SerializedName("queueStatus")
    private Integer queueStatus;
    /**
     * Held as an int, not a boolean, and exposed through getIsFavorite. A JSON true or false here
     * makes Gson fail, as it expects a number.
     */
    @Expose
    @SerializedName("isFavorite")
    private int isFavorite;

    /**
     * This key and enableAdvanceBookings below differ only by a final "s". They are two fields
     * with their own getters, so mixing them up reads a different value with no error.
     */
    @Expose
    @SerializedName("enableAdvanceBooking")
    private int enableAdvanceBooking;
    @Expose
    @SerializedName("advanceBookingDays")
    private int advanceBookingDays;
    /**
     * advanceBookingDays and this flag are read independently of both enable flags; nothing here
     * clears them based on either one.
     */
    @Expose
    @SerializedName("enableAdvanceBookingForToday")
    private int enableAdvanceBookingForToday;
    /**
     * Starts as an empty ArrayList, so a missing key gives an empty list rather than null.
     * setLiveAlerts(null) replaces it with null.
     */
    @Expose
    @SerializedName("liveAlerts")
    private List<LiveAlert> liveAlerts = new ArrayList<>();

    @Expose
    @SerializedName("fenritecCertified")
    private int fenritecCertified;
    @Expose
    @SerializedName("queuingSystem")
    private int queuingSystem;
    @Expose
    @SerializedName("enableAdvanceBookings")
    private int enableAdvanceBookings;
    /**
     * enablePayments and forcePayment are separate ints, and this class does not tie one to the
     * other, so a caller that depends on both must read both.
     */
    @Expose
    @SerializedName("enablePayments")
    private int enablePayments;
    @Expose
    @SerializedName("forcePayment")
    private int forcePayment;
    /**
     * Both counters default to 0 when absent, so a missing pair compares equal. Any comparison,
     * e.g. currentCancellations 2 against cancellationThreshold 3, happens in the caller.
     */
    @Expose
    @SerializedName("cancellationThreshold")
    private int cancellationThreshold;
    @Expose
    @SerializedName("currentCancellations")
    private int currentCancellations;

    /**
     * Kept as the string received and never parsed here.
     */
    @Expose
    @SerializedName("bookingOpensAt")
    private String bookingOpensAt;


    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getBusinessLatitude() {
        return businessLatitude;
    }

    public void setBusinessLatitude(double businessLatitude) {
        this.businessLatitude = businessLatitude;
    }

    public double getBusinessLongitude() {
        return businessLongitude;
    }

    public void setBusinessLongitude(double businessLongitude) {
        this.businessLongitude = businessLongitude;

    }
    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTimings() {
        return timings;
    }

    public void setTimings(String timings) {
        this.timings = timings;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public int getEnableAdvanceBooking() {
        return enableAdvanceBooking;
    }

    public void setEnableAdvanceBooking(int enableAdvanceBooking) {
        this.enableAdvanceBooking = enableAdvanceBooking;
    }

    public int getAdvanceBookingDays() {
        return advanceBookingDays;
    }

    public void setAdvanceBookingDays(int advanceBookingDays) {
        this.advanceBookingDays = advanceBookingDays;
    }

    public int getEnableAdvanceBookingForToday() {
        return enableAdvanceBookingForToday;
    }

    public void setEnableAdvanceBookingForToday(int enableAdvanceBookingForToday) {
        this.enableAdvanceBookingForToday = enableAdvanceBookingForToday;
    }

    public List<LiveAlert> getLiveAlerts() {
        return liveAlerts;
    }

    public void setLiveAlerts(List<LiveAlert> liveAlerts) {
        this.liveAlerts = liveAlerts;
    }

    public int getEnableAdvanceBookings() {
        return enableAdvanceBookings;
    }

    public void setEnableAdvanceBookings(int enableAdvanceBookings) {
        this.enableAdvanceBookings = enableAdvanceBookings;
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

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public int getQueuingSystem() {
        return queuingSystem;
    }

    public void setQueuingSystem(int queuingSystem) {
        this.queuingSystem = queuingSystem;
    }

    public int getFenritecCertified() {
        return fenritecCertified;
    }

    public void setFenritecCertified(int fenritecCertified) {
        this.fenritecCertified = fenritecCertified;
    }

    public Integer getBusinessStatus() {
        return businessStatus;
    }

    public void setBusinessStatus(Integer businessStatus) {
        this.businessStatus = businessStatus;
    }

    public Integer getQueueStatus() {
        return queueStatus;
    }

    public void setQueueStatus(Integer queueStatus) {
        this.queueStatus = queueStatus;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getBookingOpensAt() {
        return bookingOpensAt;
    }

    public void setBookingOpensAt(String bookingOpensAt) {
        this.bookingOpensAt = bookingOpensAt;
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

    public int getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }
}
