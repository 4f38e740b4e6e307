/*
 * Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android.Kit): the base type of the kits that
 * Fabric.with starts. Crashlytics is the only kit the app passes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
