// Stand-in for the FastBle BLE library (com.clj.fastble), written for this project.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;
import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Every advertisement received, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Once per MAC address during one scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
