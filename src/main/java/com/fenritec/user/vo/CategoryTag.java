package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CategoryTag {

    @Expose
    @SerializedName("tagId")
    private Integer tagId;
    @Expose
    @SerializedName("tagName")
    private String tagName;

    public Integer getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }
}
