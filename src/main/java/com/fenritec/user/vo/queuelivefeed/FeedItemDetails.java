package com.fenritec.user.vo.queuelivefeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedItemDetails {

    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("message")
    private String message;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
