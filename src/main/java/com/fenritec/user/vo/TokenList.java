/*
 * Splits tokens into two lists, live and upcoming, and Gson maps each list under its own key.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TokenList {

    /**
     * Both lists start empty, so a key absent from the JSON yields an empty list rather than null;
     * a setter swaps in the caller's own list object.
     */
    @Expose
    @SerializedName(value="liveTokens")
    private List<Token> liveTokens = new ArrayList<Token>();

    @Expose
    @SerializedName(value="upcomingTokens")
    private List<Token> upcomingTokens = new ArrayList<Token>();

    public List<Token> getLiveTokens() {
        return liveTokens;
    }

    public void setLiveTokens(List<Token> liveTokens) {
        this.liveTokens = liveTokens;
    }

    public List<Token> getUpcomingTokens() {
        return upcomingTokens;
    }

    public void setUpcomingTokens(List<Token> upcomingTokens) {
        this.upcomingTokens = upcomingTokens;
    }

}
