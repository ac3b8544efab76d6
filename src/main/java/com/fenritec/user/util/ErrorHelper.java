/*
 * Turns Retrofit failures into what the user sees. buildErrorMessages only builds a three-element
 * list for a screen to render, while handleError shows a toast or alert itself and returns the
 * server's parsed error body when there is one. Both check the failure in the same order: no
 * error, then a network-level cause, then a missing response, then an HTTP response.
 * showForceUpdateDialog stands apart and offers only updating or closing the screen.
 */
package com.fenritec.user.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenritec.user.R;
import com.fenritec.user.api.ErrorResponse;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit.RetrofitError;

public class ErrorHelper {

    /**
     * The list holds the title string, then the description string, then a drawable id as an
     * Integer, in that order, and callers read it by position. Any exception, such as one from a
     * null context, makes the method return null instead.
     */
    public static ArrayList<Object> buildErrorMessages(Context context, RetrofitError error) {

        try {
            ArrayList<Object> messageList = new ArrayList<>();
            String messageTitle = "";
            String messageDesc = "";
            int errorImage = R.drawable.ic_error_ohh_snap;

            if (error == null) {

                messageList.add(context.getString(R.string.oh_snap));
                messageList.add(context.getString(R.string.something_went_wrong));
                messageList.add(R.drawable.ic_error_ohh_snap);
                return messageList;

            } else if (error.getCause() != null && (error.getCause() instanceof UnknownHostException ||
                error.getCause() instanceof SocketException ||
                error.getCause() instanceof ConnectException ||
                error.getCause() instanceof SocketTimeoutException)) {
                // Host lookup, socket, connect and timeout failures all count as having no
                // connection.
                messageList.clear();
                messageList.add(context.getString(R.string.no_internet));
                messageList.add(context.getString(R.string.no_internet_message));
                messageList.add(R.drawable.ic_error_no_internet);
                return messageList;

            } else if (error.getResponse() == null) {
                messageList.clear();
                messageList.add(context.getString(R.string.oh_snap));
                messageList.add(context.getString(R.string.something_went_wrong));
                messageList.add(R.drawable.ic_error_ohh_snap);
                return messageList;

            } else {
                messageList.clear();
                // A 200 response that still raised an error is shown as an empty result with the
                // not-found image; any other status gets the generic message and image.
                if (error.getResponse().getStatus() == 200) {
                    messageTitle = context.getResources().getString(R.string.label_no_items);
                    messageDesc = context.getResources().getString(R.string.label_no_items_msg);
                    errorImage = R.drawable.ic_error_not_found;
                } else {
                    messageTitle = context.getResources().getString(R.string.oh_snap);
                    messageDesc = context.getString(R.string.something_went_wrong);
                }
                messageList.add(messageTitle);
                messageList.add(messageDesc);
                messageList.add(errorImage);
            }
            return messageList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ErrorResponse handleError(Context context, RetrofitError retrofitError) {
        if (context == null) {
            return null;
        }

        // Default toast text for every path that reaches the end of the method, including an
        // unhandled cause with no response and an exception thrown while reading the body.
        String errorMessage = context.getString(R.string.error_unknown);
        try {
            if (retrofitError == null) {
                errorMessage = context.getString(R.string.error_unknown_error);
            } else if (retrofitError.getCause() != null &&
                (retrofitError.getCause() instanceof UnknownHostException ||
                    retrofitError.getCause() instanceof InterruptedIOException)) {
                // SocketTimeoutException extends InterruptedIOException, so timeouts land here
                // too; ConnectException is not tested here and falls through to the default text.
                errorMessage = context.getString(R.string.unable_to_fetch_error);
            } else if (retrofitError.getResponse() != null) {
                // If the body cannot be converted, or comes back null so getMessage throws, the
                // catch skips the return and the default toast is shown instead.
                ErrorResponse errorResponse = (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
                if (!TextUtils.isEmpty(errorResponse.getMessage())) {
                    DialogUtils.showAlertDialog(context, null, errorResponse.getMessage(),
                        context.getString(R.string.label_ok), null, null, null, true);
                } else {
                    DialogUtils.showToast(context, context.getString(R.string.unable_to_fetch_error));
                }
                return errorResponse;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whenever no ErrorResponse was returned, in which case the caller gets null.
        DialogUtils.showToast(context, errorMessage);
        return null;
    }

    public static void showForceUpdateDialog(final Activity activity) {
        DialogUtils.showAlertDialog(
            activity,
            activity.getString(R.string.version_force_update_popup_title),
            activity.getString(R.string.version_force_update_popup_message),
            activity.getString(R.string.version_update_app),
            activity.getString(R.string.version_close_app),
            null,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button sends the user to the store through AppUtils and the
                    // negative one finishes the activity; any other button value does nothing.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            activity.finish();

                            break;
                        case DialogInterface.BUTTON_POSITIVE:

                            AppUtils.openPlayStore(activity);

                            break;
                        default:
                            break;
                    }
                }
            },
            false);
    }

}
