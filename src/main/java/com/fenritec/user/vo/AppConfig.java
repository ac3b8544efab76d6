package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppConfig {

    @Expose
    @SerializedName("forceUpdate")
    private Integer forceUpdate;
    @Expose
    @SerializedName("forceLogout")
    private Integer forceLogout;
    @Expose
    @SerializedName("version")
    private String version;

    public Integer getForceUpdate() {
        return forceUpdate;
    }

    public Integer getForceLogout() {
        return forceLogout;
    }

    public String getVersion() {
        return version;
    }
}
