// Stand-in for the FastBle BLE library (com.clj.fastble), written for this project.
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One device's connection: connect attempts with retries, then a queue that runs one GATT
 * operation at a time. GATT callbacks are handed over to the main looper before anything is done.
 */
@SuppressWarnings("deprecation")
final class BleConnection extends BluetoothGattCallback {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleManager m;
    final BleDevice device;
    BleGattCallback callback;
    BluetoothGatt gatt;
    boolean connected, active, ended;
    private int retriesLeft;
    private final Runnable connectTimeout = () -> attemptFailed(new BleException("connect timeout"));
    private final Runnable retry = this::attempt;
    private final Runnable opTimeout = () -> failCurrent(new BleException("operation timeout"));
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    private Op current;
    private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();

    BleConnection(BleManager m, BleDevice device, BleGattCallback callback) {
        this.m = m;
        this.device = device;
        this.callback = callback;
        this.retriesLeft = m.reConnectCount;
    }

    void start() {
        BleGattCallback cb = callback;
        m.post(cb::onStartConnect);
        attempt();
    }

    private void attempt() {
        m.log("connecting " + device);
        try {
            gatt = device.getDevice().connectGatt(m.context, m.scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException e) {
            m.log("connectGatt failed: " + e);
            gatt = null;
        }
        if (gatt == null) {
            attemptFailed(new BleException("connectGatt failed"));
            return;
        }
        m.handler().postDelayed(connectTimeout, m.connectOverTime);
    }

    private void attemptFailed(BleException e) {
        m.handler().removeCallbacks(connectTimeout);
        closeGatt();
        if (retriesLeft > 0) {
            retriesLeft--;
            m.log(device + ": " + e.getMessage() + ", retrying in " + m.reConnectInterval + " ms");
            m.handler().postDelayed(retry, m.reConnectInterval);
            return;
        }
        m.log(device + ": connect failed, " + e.getMessage());
        end(e);
        BleGattCallback cb = callback;
        m.post(() -> cb.onConnectFail(device, e));
    }

    /** disconnect() called by the app. */
    void disconnect() {
        if (ended || active) return;
        active = true;
        m.handler().removeCallbacks(connectTimeout);
        m.handler().removeCallbacks(retry);
        m.log("disconnecting " + device);
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (RuntimeException e) {
                m.log("disconnect failed: " + e);
            }
        }
        // If the GATT never reports the disconnection, end it anyway.
        m.post(() -> {
            if (!ended) finish(0);
        });
    }

    /** The end of a connection that had succeeded or that the app disconnected. */
    private void finish(int status) {
        BluetoothGatt g = gatt;
        boolean wasActive = active;
        closeGatt();
        end(new BleException("disconnected"));
        m.log(device + " disconnected" + (wasActive ? " by the app" : "") + ", status " + status);
        BleGattCallback cb = callback;
        m.post(() -> cb.onDisConnected(wasActive, device, g, status));
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g == null) return;
        try {
            g.disconnect();
            g.close();
        } catch (RuntimeException e) {
            m.log("close failed: " + e);
        }
    }

    private void end(BleException e) {
        ended = true;
        m.handler().removeCallbacks(connectTimeout);
        m.handler().removeCallbacks(retry);
        m.connections.remove(device.getMac(), this);
        Op op = current;
        current = null;
        m.handler().removeCallbacks(opTimeout);
        if (op != null) op.fail(e);
        while ((op = queue.poll()) != null) op.fail(e);
        notifyCallbacks.clear();
    }

    BluetoothGattCharacteristic find(String serviceUuid, String charUuid) throws BleException {
        UUID s, c;
        try {
            s = UUID.fromString(serviceUuid);
            c = UUID.fromString(charUuid);
        } catch (RuntimeException e) {
            throw new BleException("bad UUID: '" + serviceUuid + "' / '" + charUuid + "'");
        }
        BluetoothGattService service = gatt.getService(s);
        if (service == null) throw new BleException("service not found: " + s);
        BluetoothGattCharacteristic ch = service.getCharacteristic(c);
        if (ch == null) throw new BleException("characteristic not found: " + c);
        return ch;
    }

    // ---- BluetoothGattCallback: any thread, handed to the main looper ----

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        m.post(() -> {
            if (ended || g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (connected || active) return;
                m.log(device + " connected, discovering services");
                if (!g.discoverServices()) attemptFailed(new BleException("discoverServices failed"));
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected || active) finish(status);
                else attemptFailed(new BleException("connection failed, status " + status));
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        m.post(() -> {
            if (ended || g != gatt || connected || active) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                attemptFailed(new BleException("service discovery failed, status " + status));
                return;
            }
            m.handler().removeCallbacks(connectTimeout);
            connected = true;
            m.log(device + " ready");
            BleGattCallback cb = callback;
            m.post(() -> cb.onConnectSuccess(device, g, status));
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        m.post(() -> {
            if (!ended && g == gatt && current != null) current.onWrite(ch, status);
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
        byte[] v = value == null ? null : value.clone();
        m.post(() -> {
            if (!ended && g == gatt && current != null) current.onRead(ch, v, status);
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        onCharacteristicRead(g, ch, ch.getValue(), status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        m.post(() -> {
            if (!ended && g == gatt && current != null) current.onDescriptorWrite(d, status);
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        byte[] v = value == null ? new byte[0] : value.clone();
        m.post(() -> {
            BleNotifyCallback cb = ended || g != gatt ? null : notifyCallbacks.get(ch.getUuid());
            if (cb != null) cb.onCharacteristicChanged(v);
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        onCharacteristicChanged(g, ch, ch.getValue());
    }

    // ---- operation queue ----

    void enqueue(Op op) {
        queue.add(op);
        if (current == null) next();
    }

    private void next() {
        current = queue.poll();
        if (current != null) current.start();
    }

    private void done(Op op) {
        if (current != op) return;
        m.handler().removeCallbacks(opTimeout);
        current = null;
        next();
    }

    private void failCurrent(BleException e) {
        Op op = current;
        if (op == null) return;
        m.log(device + ": " + e.getMessage());
        op.fail(e);
        done(op);
    }

    private void armTimeout() {
        m.handler().removeCallbacks(opTimeout);
        m.handler().postDelayed(opTimeout, m.operateTimeout);
    }

    private static boolean same(BluetoothGattCharacteristic a, BluetoothGattCharacteristic b) {
        return a == b || (a != null && b != null && a.getUuid().equals(b.getUuid()));
    }

    abstract class Op {
        final BluetoothGattCharacteristic ch;

        Op(BluetoothGattCharacteristic ch) {
            this.ch = ch;
        }

        abstract void start();

        /** Reports the failure to the caller (posted); the queue moves on by itself. */
        abstract void fail(BleException e);

        void onWrite(BluetoothGattCharacteristic c, int status) {
        }

        void onRead(BluetoothGattCharacteristic c, byte[] value, int status) {
        }

        void onDescriptorWrite(BluetoothGattDescriptor d, int status) {
        }
    }

    final class WriteOp extends Op {
        private final List<byte[]> packets;
        private final boolean waitAck;
        private final long interval;
        private final BleWriteCallback cb;
        private final Runnable sendNext = this::send;
        private int index;
        private boolean awaiting;

        WriteOp(BluetoothGattCharacteristic ch, List<byte[]> packets, boolean waitAck, long interval, BleWriteCallback cb) {
            super(ch);
            this.packets = packets;
            this.waitAck = waitAck;
            this.interval = interval;
            this.cb = cb;
        }

        @Override
        void start() {
            send();
        }

        private void send() {
            if (current != this) return;
            byte[] p = packets.get(index);
            boolean ok;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ok = gatt.writeCharacteristic(ch, p, ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
                } else {
                    ch.setValue(p);
                    ok = gatt.writeCharacteristic(ch);
                }
            } catch (RuntimeException e) {
                m.log("writeCharacteristic threw " + e);
                ok = false;
            }
            if (!ok) {
                failCurrent(new BleException("writeCharacteristic failed"));
            } else if (waitAck) {
                awaiting = true;
                armTimeout();
            } else {
                packetDone();
            }
        }

        @Override
        void onWrite(BluetoothGattCharacteristic c, int status) {
            if (!awaiting || !same(c, ch)) return;
            awaiting = false;
            if (status != BluetoothGatt.GATT_SUCCESS) failCurrent(new BleException("write failed, status " + status));
            else packetDone();
        }

        private void packetDone() {
            m.handler().removeCallbacks(opTimeout);
            int n = ++index, total = packets.size();
            byte[] p = packets.get(n - 1);
            m.post(() -> cb.onWriteSuccess(n, total, p));
            if (n < total) m.handler().postDelayed(sendNext, interval);
            else done(this);
        }

        @Override
        void fail(BleException e) {
            m.handler().removeCallbacks(sendNext);
            m.post(() -> cb.onWriteFailure(e));
        }
    }

    final class ReadOp extends Op {
        private final BleReadCallback cb;

        ReadOp(BluetoothGattCharacteristic ch, BleReadCallback cb) {
            super(ch);
            this.cb = cb;
        }

        @Override
        void start() {
            boolean ok;
            try {
                ok = gatt.readCharacteristic(ch);
            } catch (RuntimeException e) {
                m.log("readCharacteristic threw " + e);
                ok = false;
            }
            if (ok) armTimeout();
            else failCurrent(new BleException("readCharacteristic failed"));
        }

        @Override
        void onRead(BluetoothGattCharacteristic c, byte[] value, int status) {
            if (!same(c, ch)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failCurrent(new BleException("read failed, status " + status));
                return;
            }
            byte[] v = value == null ? new byte[0] : value;
            m.post(() -> cb.onReadSuccess(v));
            done(this);
        }

        @Override
        void fail(BleException e) {
            m.post(() -> cb.onReadFailure(e));
        }
    }

    final class NotifyOp extends Op {
        private final BleNotifyCallback cb;

        NotifyOp(BluetoothGattCharacteristic ch, BleNotifyCallback cb) {
            super(ch);
            this.cb = cb;
        }

        @Override
        void start() {
            boolean ok;
            BluetoothGattDescriptor d = null;
            try {
                ok = gatt.setCharacteristicNotification(ch, true);
                if (ok && (d = ch.getDescriptor(CCC)) != null) {
                    byte[] v = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ok = gatt.writeDescriptor(d, v) == BluetoothStatusCodes.SUCCESS;
                    } else {
                        d.setValue(v);
                        ok = gatt.writeDescriptor(d);
                    }
                }
            } catch (RuntimeException e) {
                m.log("enabling notification threw " + e);
                ok = false;
            }
            // When the characteristic has no 2902 descriptor, this stub reports notify success
            // without writing one, while FastBle reports onNotifyFailure in that case.
            if (!ok) failCurrent(new BleException("enabling notification failed"));
            else if (d == null) succeed();
            else armTimeout();
        }

        @Override
        void onDescriptorWrite(BluetoothGattDescriptor d, int status) {
            if (!CCC.equals(d.getUuid()) || !same(d.getCharacteristic(), ch)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) failCurrent(new BleException("descriptor write failed, status " + status));
            else succeed();
        }

        private void succeed() {
            notifyCallbacks.put(ch.getUuid(), cb);
            m.post(cb::onNotifySuccess);
            done(this);
        }

        @Override
        void fail(BleException e) {
            m.post(() -> cb.onNotifyFailure(e));
        }
    }
}
