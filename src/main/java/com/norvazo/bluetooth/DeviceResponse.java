/*
 * Holds the fields of one device reply as public strings and integers, a plain record with no
 * behaviour of its own.
 */
package com.norvazo.bluetooth;

final class DeviceResponse {
    public String ip;
    public String mac;
    public String deviceName;
    public String boardName;
    public String description;
    public String firmwareVersion;
    public String protocolVersion;
    public String identify;
    public int networkType;
    public int softwareBus;
    public int isUds;
    public int nPort;
    public int storageMode;
}
