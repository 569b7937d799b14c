/*
 * Plain holder of one responding device's identity strings, with public mutable fields and no
 * logic.
 */
package com.norvazo.bluetooth;

/** デバイス識別情報クラス */
final class DeviceIdentity {
    public String mac;
    public String hostName;
    public String deviceName;
    public String configuredIp;
    public String version;
    public String address;
}
