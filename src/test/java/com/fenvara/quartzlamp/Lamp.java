/*
 * Simulated lamp for the Robolectric tests. The constructor registers a device on the shadow
 * adapter and intercepts its GATT connection: when the app connects, the lamp offers the app's
 * service and characteristic and reports the connection. start() launches MainActivity with
 * permissions granted, and advertise() hands an advert to every registered scan callback. written
 * logs each value set on the characteristic as hex, so last() can return the newest frame after
 * idling the main looper.
 */
package com.fenvara.quartzlamp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.fenvara.quartzlamp.application.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A lamp for the tests: Robolectric's Bluetooth shadows stand for its radio, and its GATT server
 * has the app's service and characteristic, which keeps every packet written to it.
 */
public final class Lamp {
    /**
     * Raw advertising bytes handed to ScanRecord.parseFromBytes; start sends them with an RSSI of
     * -50.
     */
    static final byte[] ADVERT = {0x02, 0x01, 0x06, 0x03, (byte) 0xff, 0x22, 0x20};

    final BluetoothDevice device;
    /**
     * Hex strings in arrival order, as hex() formats them, e.g. "bc 10 01 50 55".
     */
    final List<String> written = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    Lamp(String mac, String name) {
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Runs when the app opens a GATT connection to this device, so gatt and characteristic
        // stay null until then.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(MyApplication.ServiceUuid),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(UUID.fromString(MyApplication.CharacterUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ) {
                // Every value the app sets on the characteristic is logged before being stored,
                // which is how tests see outgoing frames.
                @Override
                public boolean setValue(byte[] value) {
                    written.add(hex(value));
                    return super.setValue(value);
                }
            };
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            service.addCharacteristic(characteristic);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(characteristic);
            shadowOf(g).notifyConnection(mac);
        });
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Grants the permissions the pages ask for and turns Bluetooth on. */
    static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        // The three Bluetooth permissions are the ones MainActivity asks for on Android 12 and
        // later. Record-audio and storage cover the mic and music pages.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(adapter()).setEnabled(true);
    }

    /** Starts the launcher activity with every permission granted and this lamp listed and connected. */
    MainActivity start() {
        grantAll();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        advertise(ADVERT, -50);
        // Frames sent during start-up and connection are dropped, so tests see only what their own
        // actions cause.
        written.clear();
        return activity;
    }

    /** The lamp's advert reaches the running scan. */
    void advertise(byte[] record, int rssi) {
        // Timestamp 0; the same result reaches each callback the app has registered with the
        // shadow scanner.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The last frame the lamp received, in hex. */
    String last() {
        // Idling first lets frames posted to the main looper land before reading, as VoiceDBModule
        // posts its writes. null means nothing was written.
        idle();
        return written.isEmpty() ? null : written.get(written.size() - 1);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // String.format writes a negative byte as its unsigned value, so (byte) 0xbc gives
            // "bc". The space is skipped only before the first byte.
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
