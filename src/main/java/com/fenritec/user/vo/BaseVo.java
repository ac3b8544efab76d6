package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.fenritec.user.api.ErrorResponse;

public class BaseVo<T> {

    @Expose
    @SerializedName("success")
    private boolean success;
    @Expose
    @SerializedName("status")
    private T status;
    @Expose
    @SerializedName("error")
    private ErrorResponse error;

    public boolean getSuccess() {
        return success;
    }

    public T getStatus() {
        return status;
    }

    public ErrorResponse getError() {
        return error;
    }
}
