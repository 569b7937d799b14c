package com.norvazo.bluetooth;

/** デバイス識別情報クラス */
final class DeviceIdentity {
    public String name;
    public String type;
    public String model;
    public String version;
    public String serial;
    public String address;
}
