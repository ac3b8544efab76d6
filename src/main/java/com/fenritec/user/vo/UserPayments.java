/*
 * Wraps a user's payment transactions for Gson under the key userTransactions; the list has no
 * initializer, so it is null until it is set or until the JSON supplies that key.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserPayments {
    @Expose
    @SerializedName(value="userTransactions")
    private List<PaymentTransaction> userTransactions;

    public List<PaymentTransaction> getUserTransactions() {
        return userTransactions;
    }

    public void setUserTransactions(List<PaymentTransaction> userTransactions) {
        this.userTransactions = userTransactions;
    }
}
