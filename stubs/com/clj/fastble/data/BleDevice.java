// Stand-in for the FastBle BLE library (com.clj.fastble), written for this project.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A scanned (or known) peripheral; two BleDevices are equal when their MAC addresses are. */
public class BleDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && java.util.Objects.equals(getMac(), ((BleDevice) o).getMac());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(getMac());
    }

    @Override
    public String toString() {
        return "BleDevice{" + name + ", " + getMac() + ", rssi=" + rssi + "}";
    }
}
