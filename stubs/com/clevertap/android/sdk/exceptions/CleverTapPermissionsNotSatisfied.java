// Stand-in for the CleverTap SDK's missing-permission error (not reachable here).
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
}
