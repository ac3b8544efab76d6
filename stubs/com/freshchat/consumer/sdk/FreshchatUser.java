// Stand-in for the Freshchat SDK's user (not reachable here): the details the app sets and the
// restore id the stand-in SDK gives.
package com.freshchat.consumer.sdk;

public class FreshchatUser {

    String firstName;
    String email;
    String phoneCountryCode;
    String phone;
    String externalId;
    String restoreId;

    FreshchatUser() {
    }

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public FreshchatUser setPhone(String countryCode, String phone) {
        this.phoneCountryCode = countryCode;
        this.phone = phone;
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }
}
