/*
 * Public final class with no fields, constructors or methods declared.
 */
package com.norvazo.bluetooth;

public final class DiscoveryHolder {
}
