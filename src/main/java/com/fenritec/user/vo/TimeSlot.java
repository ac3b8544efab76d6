package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimeSlot {

    @Expose
    @SerializedName("slotId")
    private Integer slotId;
    @Expose
    @SerializedName("startTimeSlot")
    private String startTimeSlot;
    @Expose
    @SerializedName("endTimeSlot")
    private String endTimeSlot;
    @Expose
    @SerializedName("usedSlots")
    private int usedSlots;
    @Expose
    @SerializedName("totalSlots")
    private int totalSlots;
    @Expose
    @SerializedName("status")
    private Integer status;

    public Integer getSlotId() {
        return slotId;
    }

    public String getStartTimeSlot() {
        return startTimeSlot;
    }

    public String getEndTimeSlot() {
        return endTimeSlot;
    }

    public int getUsedSlots() {
        return usedSlots;
    }

    public int getTotalSlots() {
        return totalSlots;
    }

    public Integer getStatus() {
        return status;
    }
}
