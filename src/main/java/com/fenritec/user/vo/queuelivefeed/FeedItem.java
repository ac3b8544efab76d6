package com.fenritec.user.vo.queuelivefeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedItem {

    @Expose
    @SerializedName("timestamp")
    private long timestamp;
    @Expose
    @SerializedName("feedItemDetails")
    private FeedItemDetails feedItemDetails;

    public long getTimestamp() {
        return timestamp;
    }

    public FeedItemDetails getFeedItemDetails() {
        return feedItemDetails;
    }
}
