/*
 * Holds the code and message from an API error body, which Gson maps from "code" and "message". It
 * also turns such an error into the text shown to the user, with resource strings taking priority
 * over server text.
 */
package com.fenritec.user.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.fenritec.user.R;
import com.fenritec.user.util.ErrorHelper;

public class ErrorResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Message priority, from lowest to highest: the generic unknown-error text, then the server
     * message if it is non-empty, then a string resource named ec_<code> if the app package has
     * one. For example, code 404 looks for ec_404. A null errorResponse returns the generic text.
     */
    public static String getErrorMessage(ErrorResponse errorResponse, Context context) {

        String errorMessage = context.getString(R.string.error_unknown) + ", error code not found.";
        if (errorResponse == null) {
            return errorMessage;
        }

        // Code 911 opens the force-update dialog and returns an empty string. The context must be
        // an Activity at this point, or the cast throws ClassCastException.
        if (errorResponse.getCode() == 911) {
            ErrorHelper.showForceUpdateDialog((Activity) context);
            return "";
        }

        if (!TextUtils.isEmpty(errorResponse.getMessage())) {
            errorMessage = errorResponse.getMessage();
        }

        String errorString = "ec_" + errorResponse.getCode();

        // getIdentifier returns 0 when no resource has that name, and then the earlier message is
        // kept.
        int resId = context.getResources().getIdentifier(errorString, "string",
                context.getPackageName());

        if (resId > 0) {
            errorMessage = context.getResources().getString(resId);
        }

        return errorMessage;
    }
}
