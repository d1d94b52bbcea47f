// Stand-in for Fabric's Kit: the type of what Fabric.with is given.
package io.fabric.sdk.android;

/**
 * Not generic and declares no abstract methods, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
