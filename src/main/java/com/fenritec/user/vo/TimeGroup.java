package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public class TimeGroup implements Parent<TimeSlot> {

    @Expose
    @SerializedName("groupName")
    private String groupName;
    @Expose
    @SerializedName("timeSlots")
    private List<TimeSlot> timeSlots;

    public String getGroupName() {
        return groupName;
    }

    public List<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    @Override
    public List<TimeSlot> getChildList() {
        return timeSlots;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
