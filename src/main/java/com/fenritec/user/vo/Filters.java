/*
 * Groups one set of filter choices (a payment flag, a tag id, location ids and a coordinate pair)
 * in mutable fields with plain getters and setters, with no serialization annotations and no
 * cross-field checks.
 */
package com.fenritec.user.vo;

import java.util.ArrayList;

public class Filters {


    private boolean isOnlinePaymentSelected;
    private Integer selectedTagId;
    /**
     * Stored and returned by reference and null until set, so changes a caller makes to the list
     * are seen through this object.
     */
    private ArrayList<Integer> selectedLocationIds;
    /**
     * Boxed so an unset value stays null rather than 0.0. Latitude and longitude are set
     * separately, so one may be null while the other is not.
     */
    private Double latitude;
    private Double longitude;


    public boolean isOnlinePaymentSelected() {
        return isOnlinePaymentSelected;
    }

    public void setOnlinePaymentSelected(boolean onlinePaymentSelected) {
        isOnlinePaymentSelected = onlinePaymentSelected;
    }

    public Integer getSelectedTagId() {
        return selectedTagId;
    }

    public void setSelectedTagId(Integer selectedTagId) {
        this.selectedTagId = selectedTagId;
    }

    public ArrayList<Integer> getSelectedLocationIds() {
        return selectedLocationIds;
    }

    public void setSelectedLocationIds(ArrayList<Integer> selectedLocationIds) {
        this.selectedLocationIds = selectedLocationIds;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
