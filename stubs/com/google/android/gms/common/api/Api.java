// Stand-in for Google Play services' API token (not reachable here): names an API a client adds.
package com.google.android.gms.common.api;

public class Api {
}
