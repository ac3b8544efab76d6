/*
 * Groups a list of BusinessQueue entries with a list of Action entries for Gson; with no
 * @SerializedName the JSON keys are the field names, businessQueues and action.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class SearchQueue {

    /**
     * Starts as an empty list, so a fresh object or JSON without the key yields no entries rather
     * than null.
     */
    @Expose
    private List<BusinessQueue> businessQueues = new ArrayList<BusinessQueue>();

    @Expose
    private List<Action> action = new ArrayList<Action>();

    public List<BusinessQueue> getBusinessQueues() {
        return businessQueues;
    }

    public void setBusinessQueues(List<BusinessQueue> businessQueues) {
        this.businessQueues = businessQueues;
    }

    public List<Action> getAction() {
        return action;
    }

    public void setAction(List<Action> action) {
        this.action = action;
    }

}
