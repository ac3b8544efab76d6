// Stand-in for Fabric's kit type (not reachable here).
package io.fabric.sdk.android;

public class Kit {
}
