package com.fenritec.user.vo.wifi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiConfig {

    @Expose
    @SerializedName("ssid")
    private String ssid;
    @Expose
    @SerializedName("password")
    private String password;

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
