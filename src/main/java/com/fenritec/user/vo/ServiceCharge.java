package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceCharge {

    @Expose
    @SerializedName("serviceName")
    private String serviceName;
    @Expose
    @SerializedName("serviceCost")
    private double serviceCost;

    public String getServiceName() {
        return serviceName;
    }

    public double getServiceCost() {
        return serviceCost;
    }
}
