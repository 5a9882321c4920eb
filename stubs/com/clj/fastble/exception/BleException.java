// Stand-in for the FastBle BLE library (com.clj.fastble), written for this project.
package com.clj.fastble.exception;

/** Why a scan, connection or GATT operation failed; only the message matters. */
public class BleException extends Exception {
    private static final long serialVersionUID = 1L;

    public BleException(String message) {
        super(message);
    }
}
