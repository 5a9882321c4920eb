// Stand-in for the FastBle BLE library (com.clj.fastble), written for this project.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
