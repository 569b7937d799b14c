/*
 * Selects whether filtering matches device address prefixes or device name prefixes.
 */
package com.norvazo.bluetooth;

public enum DeviceFilterType {
    DFTYPE_VENDOR_ADDRESS,
    DFTYPE_DEVICE_NAME
}
