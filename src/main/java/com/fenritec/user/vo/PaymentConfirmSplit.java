package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentConfirmSplit {

    @Expose
    @SerializedName("token")
    private Token token;

    public Token getToken() {
        return token;
    }
}
