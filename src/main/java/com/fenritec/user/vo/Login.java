package com.fenritec.user.vo;

import com.google.gson.a.a_2;
import com.google.gson.a.c;
import com.fenritec.user.vo.freemium.FreemiumTier;

/**
 * sessionKey, offlineDataUrl, user, userTier and userPreferences are object types that start null,
 * so check them before use.
 */
public class Login {

    @a_2
    @c(a = "sessionKey")
    private String sessionKey;
    @a_2
    @c(a = "offlineDataUrl")
    private String offlineDataUrl;
    @a_2
    @c(a = "user")
    private User user;
    /**
     * verified and pinSet are primitive booleans, so a value that was never set reads as false
     * rather than null, and the two cannot be told apart.
     */
    @a_2
    @c(a = "verified")
    private boolean verified;
    @a_2
    @c(a = "pinSet")
    private boolean pinSet;
    @a_2
    @c(a = "userTier")
    private FreemiumTier userTier;
    @a_2
    @c(a = "userPreferences")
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
