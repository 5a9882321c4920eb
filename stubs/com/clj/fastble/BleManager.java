// Stand-in for the FastBle BLE library (com.clj.fastble), written for this project.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans, connects and runs GATT operations on android.bluetooth. Meant to be called on the main
 * thread; every callback is posted to the main looper, never run inside the call that caused it.
 */
public class BleManager {
    static final String TAG = "FastBle";
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    Context context;
    private BluetoothAdapter adapter;
    private Handler main;
    private boolean logEnabled;
    int reConnectCount;
    long reConnectInterval;
    private int maxConnectCount;
    long connectOverTime;
    long operateTimeout;
    BleScanRuleConfig scanRule;
    /** Connections by MAC, from connect() until they fail or end. */
    final Map<String, BleConnection> connections = new LinkedHashMap<>();

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> found = new ArrayList<>();
    private final Runnable scanTimeout = this::stopScan;

    private BleManager() {
        reset();
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    private void reset() {
        main = new Handler(Looper.getMainLooper());
        connections.clear();
        scanState = BleScanState.STATE_IDLE;
        scanner = null;
        scanCallback = null;
        bleScanCallback = null;
        found.clear();
        reConnectCount = 0;
        reConnectInterval = 5000;
        maxConnectCount = 7;
        connectOverTime = 10000;
        operateTimeout = 5000;
        scanRule = new BleScanRuleConfig.Builder().build();
    }

    /** Takes the Bluetooth adapter from the BluetoothManager; also forgets any earlier state. */
    public void init(Application app) {
        reset();
        context = app;
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        adapter = bm == null ? null : bm.getAdapter();
        log("init, adapter " + (adapter == null ? "missing" : "found"));
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMs) {
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, intervalMs);
        return this;
    }

    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    public BleManager setConnectOverTime(long ms) {
        connectOverTime = ms;
        return this;
    }

    public BleManager setOperateTimeout(int ms) {
        operateTimeout = ms;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) scanRule = config;
    }

    void log(String msg) {
        if (logEnabled) Log.d(TAG, msg);
    }

    void post(Runnable r) {
        main.post(r);
    }

    Handler handler() {
        return main;
    }

    // ---- scanning ----

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        if (scanState == BleScanState.STATE_SCANNING) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        BluetoothLeScanner le = null;
        try {
            if (adapter != null && adapter.isEnabled()) le = adapter.getBluetoothLeScanner();
        } catch (RuntimeException e) {
            log("no scanner: " + e);
        }
        if (le == null) {
            log("scan not started: Bluetooth unavailable");
            post(() -> callback.onScanStarted(false));
            return;
        }
        ScanCallback sc = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                post(() -> onResult(this, result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult r : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }

            @Override
            public void onScanFailed(int errorCode) {
                post(() -> {
                    log("scan failed, error " + errorCode);
                    if (scanCallback == this) stopScan();
                });
            }
        };
        // Posted before startScan so it comes ahead of any result startScan delivers at once.
        Runnable started = () -> callback.onScanStarted(true);
        post(started);
        scanState = BleScanState.STATE_SCANNING;
        scanner = le;
        scanCallback = sc;
        bleScanCallback = callback;
        found.clear();
        try {
            // Scans with no filter list: this stub's rule holds only autoConnect and the timeout,
            // unlike FastBle's BleScanRuleConfig, which can also limit a scan to given service
            // UUIDs, device names or a MAC.
            le.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), sc);
        } catch (RuntimeException e) {
            log("startScan failed: " + e);
            main.removeCallbacks(started);
            scanState = BleScanState.STATE_IDLE;
            scanner = null;
            scanCallback = null;
            bleScanCallback = null;
            post(() -> callback.onScanStarted(false));
            return;
        }
        log("scan started");
        if (scanRule.getScanTimeOut() > 0) main.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    private void onResult(ScanCallback sc, ScanResult r) {
        if (sc != scanCallback || r == null || r.getDevice() == null) return;
        ScanRecord record = r.getScanRecord();
        String name = null;
        try {
            name = r.getDevice().getName();
        } catch (SecurityException ignored) {
        }
        if (name == null && record != null) name = record.getDeviceName();
        BleDevice d = new BleDevice(r.getDevice(), name, r.getRssi(), record == null ? null : record.getBytes());
        BleScanCallback cb = bleScanCallback;
        cb.onLeScan(d);
        if (!found.contains(d)) {
            found.add(d);
            log("found " + d);
            cb.onScanning(d);
        }
    }

    public void cancelScan() {
        stopScan();
    }

    private void stopScan() {
        if (scanState != BleScanState.STATE_SCANNING) return;
        main.removeCallbacks(scanTimeout);
        try {
            scanner.stopScan(scanCallback);
        } catch (RuntimeException e) {
            log("stopScan failed: " + e);
        }
        BleScanCallback cb = bleScanCallback;
        List<BleDevice> list = new ArrayList<>(found);
        scanState = BleScanState.STATE_IDLE;
        scanner = null;
        scanCallback = null;
        bleScanCallback = null;
        log("scan finished, " + list.size() + " device(s)");
        post(() -> cb.onScanFinished(list));
    }

    // ---- connections ----

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (BleConnection c : connections.values()) if (c.connected && !c.ended) list.add(c.device);
        return list;
    }

    /**
     * Returns nothing, unlike FastBle, whose connect returns the BluetoothGatt it opens. Here a
     * refusal shows only through the posted onStartConnect and onConnectFail.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        BluetoothDevice dev = bleDevice == null ? null : bleDevice.getDevice();
        BleConnection c = dev == null ? null : connections.get(dev.getAddress());
        if (c != null && !c.active) {
            // Already connecting or connected: the new callback takes over.
            c.callback = callback;
            post(callback::onStartConnect);
            if (c.connected) {
                BleDevice d = c.device;
                android.bluetooth.BluetoothGatt g = c.gatt;
                post(() -> callback.onConnectSuccess(d, g, 0));
            }
            return;
        }
        String error = dev == null ? "no device"
                : adapter == null || !adapter.isEnabled() ? "Bluetooth is not enabled"
                : connections.size() >= maxConnectCount ? "too many connections (max " + maxConnectCount + ")"
                : null;
        if (error != null) {
            log("connect " + bleDevice + " refused: " + error);
            BleException e = new BleException(error);
            post(callback::onStartConnect);
            post(() -> callback.onConnectFail(bleDevice, e));
            return;
        }
        c = new BleConnection(this, bleDevice, callback);
        connections.put(dev.getAddress(), c);
        c.start();
    }

    public void disconnect(BleDevice bleDevice) {
        BleConnection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (c != null) c.disconnect();
    }

    private BleConnection connected(BleDevice d) throws BleException {
        BleConnection c = d == null ? null : connections.get(d.getMac());
        if (c == null || !c.connected || c.ended || c.active) throw new BleException("device not connected");
        return c;
    }

    // ---- GATT operations ----

    public void write(BleDevice bleDevice, String serviceUuid, String charUuid, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        try {
            if (data == null || data.length == 0) throw new BleException("no data to write");
            BleConnection c = connected(bleDevice);
            List<byte[]> packets = new ArrayList<>();
            // Split packets are always PACKET_SIZE (20) bytes in this stub, whereas FastBle lets
            // setSplitWriteNum change that size.
            int size = split ? PACKET_SIZE : data.length;
            for (int i = 0; i < data.length; i += size)
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
            c.enqueue(c.new WriteOp(c.find(serviceUuid, charUuid), packets, sendNextWhenLastSuccess,
                    Math.max(0, intervalBetweenTwoPackage), callback));
        } catch (BleException e) {
            log("write failed: " + e.getMessage());
            post(() -> callback.onWriteFailure(e));
        }
    }

    public void read(BleDevice bleDevice, String serviceUuid, String charUuid, BleReadCallback callback) {
        try {
            BleConnection c = connected(bleDevice);
            c.enqueue(c.new ReadOp(c.find(serviceUuid, charUuid), callback));
        } catch (BleException e) {
            log("read failed: " + e.getMessage());
            post(() -> callback.onReadFailure(e));
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String charUuid, BleNotifyCallback callback) {
        try {
            BleConnection c = connected(bleDevice);
            c.enqueue(c.new NotifyOp(c.find(serviceUuid, charUuid), callback));
        } catch (BleException e) {
            log("notify failed: " + e.getMessage());
            post(() -> callback.onNotifyFailure(e));
        }
    }
}
