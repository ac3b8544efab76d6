/*
 * Maps one JSON object onto a session key, a URL string, a nested User, two flags, a FreemiumTier
 * and a UserPreference, via Gson annotations whose keys equal the field names. Gson fills the
 * nested objects from the matching JSON objects, and plain getters and setters expose them.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.fenritec.user.vo.freemium.FreemiumTier;

public class Login {

    @Expose
    @SerializedName("sessionKey")
    private String sessionKey;
    @Expose
    @SerializedName("offlineDataUrl")
    private String offlineDataUrl;
    @Expose
    @SerializedName("user")
    private User user;
    /**
     * Primitive booleans, so an absent key leaves verified and pinSet false, which cannot be told
     * apart from an explicit false.
     */
    @Expose
    @SerializedName("verified")
    private boolean verified;
    @Expose
    @SerializedName("pinSet")
    private boolean pinSet;
    /**
     * The object-typed fields stay null when their key is absent, so callers must check before
     * dereferencing them.
     */
    @Expose
    @SerializedName("userTier")
    private FreemiumTier userTier;
    @Expose
    @SerializedName("userPreferences")
    private UserPreference userPreferences;



    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getOfflineDataUrl() {
        return offlineDataUrl;
    }

    public void setOfflineDataUrl(String offlineDataUrl) {
        this.offlineDataUrl = offlineDataUrl;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isPinSet() {
        return pinSet;
    }

    public void setPinSet(boolean pinSet) {
        this.pinSet = pinSet;
    }

    public FreemiumTier getUserTier() {
        return userTier;
    }

    public void setUserTier(FreemiumTier userTier) {
        this.userTier = userTier;
    }

    public UserPreference getUserPreferences() {
        return userPreferences;
    }

    public void setUserPreferences(UserPreference userPreferences) {
        this.userPreferences = userPreferences;
    }
}
