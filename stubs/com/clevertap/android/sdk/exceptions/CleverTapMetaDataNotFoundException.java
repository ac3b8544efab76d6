// Stand-in for the CleverTap SDK's missing-meta-data error (not reachable here).
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {
}
