/*
 * Maps one JSON object onto six boxed fields through Gson annotations whose keys equal the field
 * names, so any absent key leaves its field null. Each getter and setter reads or writes one field
 * and nothing else.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueueAvailability {

    /**
     * Time and date values stay strings as received; this class parses none of them.
     */
    @Expose
    @SerializedName("nextTimeSlot")
    private String nextTimeSlot;
    /**
     * Boxed, so null from an absent key differs from a sent 0. Unboxing a null into an int throws
     * NullPointerException, so check it first.
     */
    @Expose
    @SerializedName("availableSlotCount")
    private Integer availableSlotCount;
    @Expose
    @SerializedName("joinDate")
    private String joinDate;
    /**
     * Nothing here checks that groupStartTime comes before groupEndTime, or that both are present
     * together; each is set on its own.
     */
    @Expose
    @SerializedName("groupStartTime")
    private String groupStartTime;
    @Expose
    @SerializedName("groupEndTime")
    private String groupEndTime;
    /**
     * A separate field that can be set alongside the slot fields; the class does not tie its
     * presence to availableSlotCount.
     */
    @Expose
    @SerializedName("message")
    private String message;

    /**
     * 
     * @return
     *     The nextTimeSlot
     */
    public String getNextTimeSlot() {
        return nextTimeSlot;
    }

    /**
     * 
     * @param nextTimeSlot
     *     The nextTimeSlot
     */
    public void setNextTimeSlot(String nextTimeSlot) {
        this.nextTimeSlot = nextTimeSlot;
    }

    /**
     * 
     * @return
     *     The availableSlotCount
     */
    public Integer getAvailableSlotCount() {
        return availableSlotCount;
    }

    /**
     * 
     * @param availableSlotCount
     *     The availableSlotCount
     */
    public void setAvailableSlotCount(Integer availableSlotCount) {
        this.availableSlotCount = availableSlotCount;
    }

    /**
     * 
     * @return
     *     The joinDate
     */
    public String getJoinDate() {
        return joinDate;
    }

    /**
     * 
     * @param joinDate
     *     The joinDate
     */
    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    /**
     * 
     * @return
     *     The groupStartTime
     */
    public String getGroupStartTime() {
        return groupStartTime;
    }

    /**
     * 
     * @param groupStartTime
     *     The groupStartTime
     */
    public void setGroupStartTime(String groupStartTime) {
        this.groupStartTime = groupStartTime;
    }

    /**
     * 
     * @return
     *     The groupEndTime
     */
    public String getGroupEndTime() {
        return groupEndTime;
    }

    /**
     * 
     * @param groupEndTime
     *     The groupEndTime
     */
    public void setGroupEndTime(String groupEndTime) {
        this.groupEndTime = groupEndTime;
    }

    /**
     * 
     * @return
     *     The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * 
     * @param message
     *     The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
