package com.fenritec.user.vo.freemium;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FreemiumTier {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("basePrice")
    private double basePrice;
    @Expose
    @SerializedName("offerPrice")
    private double offerPrice;
    @Expose
    @SerializedName("promote")
    private int promote;
    @Expose
    @SerializedName("featured")
    private int featured;
    @Expose
    @SerializedName("purchaseDate")
    private long purchaseDate;
    @Expose
    @SerializedName("userValidity")
    private String userValidity;
    @Expose
    @SerializedName("cancellationLimit")
    private int cancellationLimit;
    @Expose
    @SerializedName("features")
    private List<String> features;

    public String getName() {
        return name;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public double getOfferPrice() {
        return offerPrice;
    }

    public int getPromote() {
        return promote;
    }

    public int getFeatured() {
        return featured;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public String getUserValidity() {
        return userValidity;
    }

    public int getCancellationLimit() {
        return cancellationLimit;
    }

    public List<String> getFeatures() {
        return features;
    }
}
