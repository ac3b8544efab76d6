/*
 * Maps a JSON object onto exposed fields through Gson, plus an unexposed avgWaitTime. Only Id
 * carries @SerializedName; the other exposed fields are keyed by their own names.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Queue {

    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private String title;
    @Expose
    private String address;
    @Expose
    private int tokenNumber;
    @Expose
    private String gender;
    @Expose
    private String generated_on;
    /**
     * Not exposed, so a Gson that skips unexposed fields leaves it null after parsing; only the
     * setter fills it.
     */
    private Integer avgWaitTime;

    public Integer getAvgWaitTime() {
        return avgWaitTime;
    }

    public void setAvgWaitTime(Integer avgWaitTime) {
        this.avgWaitTime = avgWaitTime;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getTokenNumber() {
        return tokenNumber;
    }

    public void setTokenNumber(int tokenNumber) {
        this.tokenNumber = tokenNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGeneratedOn() {
        return generated_on;
    }

    public void setGeneratedOn(String generated_on) {
        this.generated_on = generated_on;
    }
}
