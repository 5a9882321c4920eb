/*
 * Holds one scanned lamp's name, MAC address and signal strength, fixed at construction, plus a
 * connection status that setBleStatus can change.
 */
package com.fenvara.quartzlamp.entity;

/**
 * One row of the lamp list. bleStatus is 0 connected, 1 disconnected and 2 connecting.
 */
public class BleListItem {
    private final String name;
    private final String mac;
    private final int rssi;
    /**
     * The only mutable field, so a row's status can change without building a new item.
     */
    private int bleStatus;

    public BleListItem(String name, String mac, int rssi, int bleStatus) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.bleStatus = bleStatus;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public int getBleStatus() {
        return bleStatus;
    }

    public void setBleStatus(int bleStatus) {
        this.bleStatus = bleStatus;
    }
}
