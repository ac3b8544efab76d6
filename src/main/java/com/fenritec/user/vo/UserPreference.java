/*
 * Holds one user's preference record as mapped by Gson: ids, a language choice, a marketing opt-in
 * flag and cancellation counts, each stored and returned by plain getters and setters.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserPreference  {

    /**
     * The ids, languageId and marketingOptIn are Integer, so an absent key leaves null, and
     * unboxing them without a check throws NullPointerException.
     */
    @Expose
    @SerializedName(value="preferenceId")
    private Integer preferenceId;

    @Expose
    @SerializedName(value="userId")
    private Integer userId;

    @Expose
    @SerializedName(value="languageId")
    private Integer languageId;

    @Expose
    @SerializedName(value="marketingOptIn")
    private Integer marketingOptIn;

    /**
     * The two cancellation counts are primitive ints that read 0 when absent; they are set
     * independently, and no relation between them is enforced here.
     */
    @Expose
    @SerializedName(value="currentCancellations")
    private int currentCancellations;

    @Expose
    @SerializedName(value="totalCancellations")
    private int totalCancellations;

    public Integer getPreferenceId() {
        return preferenceId;
    }

    public void setPreferenceId(Integer preferenceId) {
        this.preferenceId = preferenceId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getMarketingOptIn() {
        return marketingOptIn;
    }

    public void setMarketingOptIn(Integer marketingOptIn) {
        this.marketingOptIn = marketingOptIn;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Integer languageId) {
        this.languageId = languageId;
    }

    public int getCurrentCancellations() {
        return currentCancellations;
    }

    public void setCurrentCancellations(int currentCancellations) {
        this.currentCancellations = currentCancellations;
    }

    public int getTotalCancellations() {
        return totalCancellations;
    }

    public void setTotalCancellations(int totalCancellations) {
        this.totalCancellations = totalCancellations;
    }
}
