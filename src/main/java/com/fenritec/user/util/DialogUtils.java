package com.fenritec.user.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class DialogUtils {

    private static ProgressDialog progressDialog;

    /**
     * A button is added only when its label is non-null. The listener receives the button clicks
     * as DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    public static void showAlertDialog(Context context, String title, String message, String positive,
                                       String negative, String neutral,
                                       DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        addButtons(builder, positive, negative, neutral, listener);
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * Single-choice list with checkedItem preselected. The listener gets item taps with the item
     * index (0 or more) and button clicks with the negative BUTTON_* constants.
     */
    public static void showListAlertDialog(Context context, String title, String message, CharSequence[] items,
                                           String positive, String negative, String neutral,
                                           DialogInterface.OnClickListener listener, boolean cancelable,
                                           int checkedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setSingleChoiceItems(items, checkedItem, listener);
        addButtons(builder, positive, negative, neutral, listener);
        builder.setCancelable(cancelable);
        builder.show();
    }

    private static void addButtons(AlertDialog.Builder builder, String positive, String negative, String neutral,
                                   DialogInterface.OnClickListener listener) {
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, listener);
        }
    }

    /**
     * Only one progress dialog is kept. Showing a new one dismisses the previous one.
     */
    public static void showProgressDialog(Context context, String title, String message, boolean cancelable) {
        hideProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    // Does nothing when no progress dialog is showing.
    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces every space with %20. Null is returned as null.
     */
    public static String encodeSpaces(String url) {
        if (url == null) {
            return null;
        }
        return url.replace(" ", "%20");
    }

    /**
     * Keeps only the digits, then drops a leading 91 or 0 so that the last 10 digits remain.
     * Numbers of 10 digits or fewer are returned as digits only.
     */
    public static String normalizePhoneNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() > 10 && (digits.startsWith("91") || digits.startsWith("0"))) {
            digits = digits.substring(digits.length() - 10);
        }
        return digits;
    }
}
