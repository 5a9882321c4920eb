/*
 * Runs the app's start screen and connection layer under Robolectric against Lamp objects at fixed
 * MACs. The tests check which adverts reach the lamp list and what a listed lamp's row shows. They
 * also check that scanning waits for Bluetooth permissions, when a dropped lamp is connected
 * again, how a write is split and paced, and how a notification reaches the EventBus. All tests
 * but the permission one begin with lamp.start(), which yields the MainActivity, and results are
 * read from the application's own lists and maps.
 */
package com.fenvara.quartzlamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.eventbus.EventType;
import com.fenvara.quartzlamp.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, the lamp list and talking to the lamps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Every test uses this MAC, and "Lamp" is the name the list row is expected to show.
     */
    private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp");
    private final MyApplication app = MyApplication.getInstance();
    /**
     * Holds the last event delivered while this instance is registered on the default bus, and is
     * null before that.
     */
    private MessageEvent notified;

    /**
     * Asserts that the adapter holds exactly one item before returning it, so every caller also
     * checks that no second device was listed.
     */
    private static View row(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.ble_list);
        assertEquals(1, list.getAdapter().getItemCount());
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startListsLampsAndTheirButtonConnectsAndDisconnects() {
        MainActivity activity = lamp.start();
        // A second MAC sends different advert bytes, and row() below still expects one entry, so
        // this advert must not be listed.
        new Lamp("AA:BB:CC:DD:EE:02", "Other").advertise(new byte[]{0x02, 0x01, 0x06, 0x03, (byte) 0xff, 0x22, 0x21}, -60);

        View row = row(activity);
        assertEquals("Lamp", text(row, R.id.name));
        assertEquals("AA:BB:CC:DD:EE:01", text(row, R.id.mac));
        assertEquals("-50", text(row, R.id.rssi));
        // After lamp.start() the lamp is connected; the same button shows the state and toggles
        // it.
        assertEquals(activity.getString(R.string.ble_connected), text(row, R.id.con));

        // A click while connected disconnects, which flips the label and empties the manager's
        // connected list.
        row.findViewById(R.id.con).performClick();
        Lamp.idle();
        assertEquals(activity.getString(R.string.ble_disconnected), text(row(activity), R.id.con));
        assertTrue(app.bleManager.getAllConnectedDevice().isEmpty());

        // A second click on the refreshed row reconnects and is expected to leave disReConnectBles
        // empty.
        row(activity).findViewById(R.id.con).performClick();
        Lamp.idle();
        assertEquals(activity.getString(R.string.ble_connected), text(row(activity), R.id.con));
        assertTrue(app.disReConnectBles.isEmpty());
    }

    @Test
    public void withoutPermissionsNothingScansUntilTheyAreGranted() {
        // No grant has been made, so startScan(true) only shows the scan toast and registers no
        // callback with the shadow LE scanner.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        app.startScan(true);
        assertEquals(activity.getString(R.string.dialog_scan_message), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(Lamp.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // BLUETOOTH_SCAN must be asked first; once all are granted and fed back with request code
        // 1, the next advert fills bleDeviceHashMap.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);
        Lamp.grantAll();
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        lamp.advertise(Lamp.ADVERT, -50);
        assertEquals(1, app.bleDeviceHashMap.size());
    }

    @Test
    public void droppedLampsReconnectUnlessListed() {
        lamp.start();
        BluetoothGatt first = lamp.gatt;
        // A drop with a non-success status makes the app connect again through a new GATT, so one
        // device is still connected.
        shadowOf(lamp.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        Lamp.idle();
        assertTrue(lamp.gatt != first);
        assertEquals(1, app.bleManager.getAllConnectedDevice().size());

        // After disReconnectAllBle() the same drop is not followed by a new connection.
        app.disReconnectAllBle();
        shadowOf(lamp.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        Lamp.idle();
        assertTrue(app.bleManager.getAllConnectedDevice().isEmpty());

        app.disReConnectBles.clear();
        app.connectSerial("AA:BB:CC:DD:EE:01");
        Lamp.idle();
        assertEquals(1, app.bleManager.getAllConnectedDevice().size());
        app.disConnectSerial("AA:BB:CC:DD:EE:01");
        Lamp.idle();
        assertTrue(app.bleManager.getAllConnectedDevice().isEmpty());
    }

    @Test
    public void writeSendsPacketsEachAfterTheLastSucceeded() {
        lamp.start();
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Only one packet goes out at once, and the second appears only after 200 ms more of
        // main-looper time.
        app.write(data);
        Lamp.idle();
        assertEquals(1, lamp.written.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, lamp.written.size());
        shadowOf(lamp.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The second packet holds bytes 20 to 39 (0x14 to 0x27), so the 45 bytes go out as 20 + 20
        // + 5.
        assertEquals("14 15 16 17 18 19 1a 1b 1c 1d 1e 1f 20 21 22 23 24 25 26 27", lamp.written.get(1));
        assertEquals(3, lamp.written.size());
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        notified = event;
    }

    @Test
    public void notificationsArePostedWithTheirBytes() {
        lamp.start();
        // Notifications are enabled before registering, so events posted during setup never land
        // in notified.
        app.notify(app.bleManager.getAllConnectedDevice().get(0));
        Lamp.idle();
        EventBus.getDefault().register(this);
        byte[] bytes = {0x7e, 0x01, (byte) 0xef};
        shadowOf(lamp.gatt).getGattCallback().onCharacteristicChanged(lamp.gatt, lamp.characteristic, bytes);
        Lamp.idle();
        // Unregistering before the asserts means a failing assert cannot leave this instance on
        // the shared default bus.
        EventBus.getDefault().unregister(this);
        assertEquals(EventType.BT_NOTIFY_MESSAGE, notified.getType());
        assertArrayEquals(bytes, (byte[]) notified.getData());
    }

    @Test
    public void onlyWellFormedLampAdvertsAreListedOncePerMac() {
        lamp.start();
        // A repeat advert at -40 from the same MAC neither adds an entry nor replaces the first
        // RSSI, -50.
        lamp.advertise(Lamp.ADVERT, -40);
        new Lamp("AA:BB:CC:DD:EE:03", "Short").advertise(new byte[]{0x03, 0x01, 0x06, 0x03, (byte) 0xff, 0x22, 0x20}, -60);
        new Lamp("AA:BB:CC:DD:EE:04", "Negative").advertise(new byte[]{(byte) 0x82, 0x01, 0x06, 0x03, (byte) 0xff, 0x22, 0x20}, -60);
        new Lamp("AA:BB:CC:DD:EE:05", null).advertise(Lamp.ADVERT, -60);
        assertEquals(1, app.bleDeviceHashMap.size());
        assertEquals(-50, app.bleDeviceHashMap.keySet().iterator().next().getRssi());
    }
}
