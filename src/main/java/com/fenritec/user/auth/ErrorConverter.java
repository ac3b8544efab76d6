/*
 * Converts a Retrofit failure into an ErrorResponse that callers branch on by code, and it never
 * returns null. A network cause gives code -1. Otherwise the error body is parsed, and if the
 * parse fails or its fields are unusable, the HTTP status and reason are used instead. With no
 * response at all, the result is code 0 with generic text. ErrorListener is the callback contract
 * that subclasses extend for reporting these results.
 */
package com.fenritec.user.auth;

import android.text.TextUtils;

import com.fenritec.user.api.ErrorResponse;

import java.net.SocketException;
import java.net.UnknownHostException;

import retrofit.RetrofitError;

public class ErrorConverter {

    public static ErrorResponse fromRetrofitError(RetrofitError error) {

        ErrorResponse apiErrorResponse;

        if (error == null) {
            apiErrorResponse = new ErrorResponse();
            apiErrorResponse
                    .setMessage("Unable to do operation for now, please try again after some time");
            apiErrorResponse.setCode(0);
            return apiErrorResponse;
        }

        // An UnknownHostException or SocketException cause is reported as code -1. Any other cause
        // falls through to body parsing and the status-based fallback.
        if (error.getCause() != null && (error.getCause() instanceof UnknownHostException
                || error.getCause() instanceof SocketException)) {

            apiErrorResponse = new ErrorResponse();
            apiErrorResponse.setMessage("No internet");
            apiErrorResponse.setCode(-1);

            return apiErrorResponse;
        }

        try {
            apiErrorResponse = null;

            if (error.getResponse() != null) {
                // getBodyAs can throw when the body is not JSON of this shape. The catch below
                // treats that the same as having no parsed body.
                apiErrorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            apiErrorResponse = null;
        }

        // A parsed body is kept only if it has a non-empty message and a positive code. For
        // example, {"code":0,"message":"x"} from an HTTP 500 is replaced by code 500 and the HTTP
        // reason phrase.
        if (apiErrorResponse == null || TextUtils.isEmpty(apiErrorResponse.getMessage())
                || apiErrorResponse.getCode() <= 0) {

            apiErrorResponse = new ErrorResponse();

            if (error.getResponse() != null) {
                apiErrorResponse.setMessage(error.getResponse().getReason());
                apiErrorResponse.setCode(error.getResponse().getStatus());
            } else {
                apiErrorResponse.setMessage(
                        "Unable to do operation for now, please try again after some time");
                apiErrorResponse.setCode(0);
            }
        }

        return apiErrorResponse;
    }

    /**
     * onNoInternet handles code -1, and onError receives every other code together with its
     * message.
     */
    protected interface ErrorListener {
        void onError(String message, int errorCode);

        void onNoInternet();
    }
}
