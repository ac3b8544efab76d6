package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookmarkQueue {

    @Expose
    @SerializedName("businessId")
    private Integer businessId;
    @Expose
    @SerializedName("businessName")
    private String businessName;
    @Expose
    @SerializedName("queueName")
    private String queueName;
    @Expose
    @SerializedName("locationName")
    private String locationName;
    @Expose
    @SerializedName("cityName")
    private String cityName;
    @Expose
    @SerializedName("tags")
    private String tags;
    @Expose
    @SerializedName("profileImage")
    private String profileImage;
    @Expose
    @SerializedName("enablePayments")
    private int enablePayments;

    public Integer getBusinessId() {
        return businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTags() {
        return tags;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public int getEnablePayments() {
        return enablePayments;
    }
}
