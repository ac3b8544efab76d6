package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileMember {

    @Expose
    @SerializedName("groupId")
    private Integer groupId;
    @Expose
    @SerializedName("userId")
    private Integer userId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("mobile")
    private String mobile;
    @Expose
    @SerializedName("verified")
    private int verified;

    public boolean isUpdateMember;

    public Integer getGroupId() {
        return groupId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public int getVerified() {
        return verified;
    }
}
