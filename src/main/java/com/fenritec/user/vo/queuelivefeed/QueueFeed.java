package com.fenritec.user.vo.queuelivefeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueueFeed {

    @Expose
    @SerializedName("channel")
    private String channel;
    @Expose
    @SerializedName("feedItems")
    private List<FeedItem> feedItems;

    public String getChannel() {
        return channel;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }
}
