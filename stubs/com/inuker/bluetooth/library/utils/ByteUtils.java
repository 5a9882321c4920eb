// Stand-in for the ByteUtils helper of another BLE library (com.inuker.bluetooth.library), written for this project.
package com.inuker.bluetooth.library.utils;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** The bytes as upper-case hex digits without separators ("" for null). */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
