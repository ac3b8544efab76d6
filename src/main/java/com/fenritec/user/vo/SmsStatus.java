package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsStatus {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("template")
    private String template;
    @Expose
    @SerializedName("createdOn")
    private String createdOn;

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    public String getCreatedOn() {
        return createdOn;
    }
}
