/*
 * Application singleton that owns the FastBle BleManager and the shared Bluetooth state the UI
 * reads. startScan clears bleDeviceHashMap, re-adds devices that are already connected, and passes
 * advertisements whose scan record carries two marker bytes to filterDevice, which lists them and
 * may connect them. connect's callbacks replace a device's map entry, matched by MAC, with one
 * holding the new status, and post an EventBus event so screens refresh. disReConnectBles holds
 * devices that automatic connection and reconnection must skip. getInstance returns null until
 * onCreate has run, so no other member should be used before then.
 */
package com.fenvara.quartzlamp.application;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.fenvara.quartzlamp.R;
import com.fenvara.quartzlamp.entity.BleListItem;
import com.fenvara.quartzlamp.eventbus.EventType;
import com.fenvara.quartzlamp.eventbus.MessageEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends Application {
    private static MyApplication myApplication;
    public BleManager bleManager = BleManager.getInstance();

    public static MyApplication getInstance(){
        return myApplication;
    }
    public static final String ServiceUuid = "0000FFF0-0000-1000-8000-00805f9b34fb";
    public static final String CharacterUuid = "0000FFF3-0000-1000-8000-00805f9b34fb";

    //已经扫描到的符合条件的蓝牙设备列表
    public Map<BleListItem,BleDevice> bleDeviceHashMap = new LinkedHashMap<BleListItem,BleDevice>();
    /**
     * Membership is checked by MAC in isBleReConnect, so a different BleDevice object with the
     * same MAC still blocks reconnection.
     */
    public List<BleDevice> disReConnectBles = new ArrayList<>();
    /**
     * Read by setScanRule only during onCreate, so values stored later by startScan affect
     * filterDevice's auto-connect decision but not the scan rule's autoConnect flag.
     */
    public boolean isAutoConnect = true;
    /**
     * Compared against the two scan-record bytes that onScanning checks to accept a device.
     */
    private byte colorByte1 = 0x22, colorByte2 = 0x20;

    public boolean isInQuandengMode = false;
    public int mingDu = 600, speed = 50, sensitivity = 50;
    public static int micSeekbarValue = 60;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;

        bleManager.init(this);

        // FastBle settings: 3 reconnect attempts 4000 ms apart, at most 7 simultaneous
        // connections, a 99000 ms connect timeout and a 5000 ms limit per read, write or notify.
        bleManager
                .enableLog(true)
                .setReConnectCount(3, 4000)
                .setMaxConnectCount(7)
                .setConnectOverTime(99000)
                .setOperateTimeout(5000);

        setScanRule();

    }
    private void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(isAutoConnect)      // 连接时的autoConnect参数
                .setScanTimeOut(8000)   // 扫描超时时间
                .build();
        bleManager.initScanRule(scanRuleConfig);
    }

    public void stopScan(){
        Log.d("停止扫描","");
        bleManager.cancelScan();
    }

    public void startScan(boolean isAutoConnect){
        // On Android 12 and later all three Bluetooth runtime permissions must be granted; if any
        // is missing the user gets a toast and no scan starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                ||checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
                ||checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ){
                Toast.makeText(MyApplication.this,getString(R.string.dialog_scan_message),Toast.LENGTH_SHORT).show();
                return;}
        }

        if(MyApplication.getInstance().bleManager == null)
            return;

        // A running scan is cancelled first so the new callback replaces it.
        if (bleManager.getScanSate() == BleScanState.STATE_SCANNING) {
            bleManager.cancelScan();
        }

        this.isAutoConnect = isAutoConnect;
        bleManager.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.d("扫描状态监听","扫描开始");
                // After the clear, connected devices are re-added with status 0 so they stay
                // listed while the scan repopulates the rest.
                MyApplication.getInstance().bleDeviceHashMap.clear();

                List<BleDevice> connectedBles = bleManager.getAllConnectedDevice();
                for (BleDevice bd : connectedBles){
                    Log.d("扫描状态监听(已连接)","设备名:"+bd.getName()+",MAC地址:"+bd.getMac());
                    BleListItem bleListItem = new BleListItem(bd.getName(), bd.getMac(), bd.getRssi(), 0);
                    MyApplication.getInstance().bleDeviceHashMap.put(bleListItem, bd);
                }

                EventBus.getDefault().post(new MessageEvent(EventType.BT_START_SCAN, null));
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                Log.d("扫描状态监听","设备名:"+result.getName()+",MAC地址:"+result.getMac());
                if(result.getName()!="" && result.getName()!= null && !result.getName().equals(null)){
                    byte[] scanRecord = result.getScanRecord();
                    if(scanRecord == null || scanRecord.length == 0){
                        return;
                    }
                    // The first byte is used as an offset. For example, if scanRecord[0] is 2,
                    // bytes 5 and 6 must equal colorByte1 and colorByte2, and the record must be
                    // at least 7 bytes long. A negative first byte or a short record rejects the
                    // device without an index error.
                    int scanRecordIndex = scanRecord[0];
                    //位置3为设备个性码
                    if(scanRecordIndex >= 0
                            && scanRecordIndex + 4 < scanRecord.length
                            && scanRecord[scanRecordIndex + 3] == colorByte1
                            && scanRecord[scanRecordIndex + 4] == colorByte2
                    ){
                        filterDevice(result);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.d("扫描状态监听","扫描结束");
                EventBus.getDefault().post(new MessageEvent(EventType.BT_END_SCAN, null));
            }
        });
    }

    /**
     * New devices are listed with status 1 (disconnected) after any older entry with the same MAC
     * is dropped. They are connected at once only when auto-connect is on and their MAC is not
     * excluded.
     */
    public void filterDevice(BleDevice result){
        if(!bleDeviceHashMap.containsValue(result)){
            Log.d("扫描状态监听(过滤后)","设备名:"+result.getName()+",MAC地址:"+result.getMac());
            BleListItem bleListItem = new BleListItem(result.getName(), result.getMac(), result.getRssi(), 1);
            removeByIterator(bleListItem);
            bleDeviceHashMap.put(bleListItem, result);
            if(isAutoConnect && isBleReConnect(result))
            {
                connect(result);
            }

            EventBus.getDefault().post(new MessageEvent(EventType.BT_UPDATE_SCAN, null));
        }
    }

    /**
     * Each callback builds a fresh item and then sets the status that counts: 2 on start, 1 on
     * failure, 0 on success, 1 on disconnect. The status passed to the constructor is always
     * overwritten.
     */
    public void connect(BleDevice bleDevice){
        bleManager.connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.d("连接状态监听","设备名:"+bleDevice.getName()+"开始连接");

                BleListItem bleListItem = new BleListItem(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi(), 1);
                removeByIterator(bleListItem);
                //连接中
                bleListItem.setBleStatus(2);
                bleDeviceHashMap.put(bleListItem, bleDevice);

                EventBus.getDefault().post(new MessageEvent(EventType.BT_CONNECTING, null));
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d("连接状态监听","设备名:"+bleDevice.getName()+"连接失败");

                BleListItem bleListItem = new BleListItem(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi(), 2);
                removeByIterator(bleListItem);
                //连接失败
                bleListItem.setBleStatus(1);
                bleDeviceHashMap.put(bleListItem, bleDevice);

                EventBus.getDefault().post(new MessageEvent(EventType.BT_DISCONNECTED, null));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d("连接状态监听","设备名:"+bleDevice.getName()+"连接成功");

                BleListItem bleListItem = new BleListItem(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi(), 2);
                removeByIterator(bleListItem);
                //连接成功
                bleListItem.setBleStatus(0);
                bleDeviceHashMap.put(bleListItem, bleDevice);

                EventBus.getDefault().post(new MessageEvent(EventType.BT_CONNECTED, null));
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d("连接状态监听","设备名:"+bleDevice.getName()+"连接断开");

                BleListItem bleListItem = new BleListItem(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi(), 0);
                removeByIterator(bleListItem);
                //连接断开
                bleListItem.setBleStatus(1);
                bleDeviceHashMap.put(bleListItem, bleDevice);

                EventBus.getDefault().post(new MessageEvent(EventType.BT_DISCONNECTED, null));

                // Reconnection after any disconnect, whether started by the device or by this app,
                // depends only on the exclusion list, so callers that want a device to stay off
                // must add it to disReConnectBles.
                if(isBleReConnect(bleDevice))
                {
                    connect(bleDevice);
                }
            }
        });
    }

    /**
     * Only the MAC of the given item is compared, so its status and other fields do not matter.
     * Removal goes through the entry-set iterator, which lets it delete while looping.
     */
    public void removeByIterator(BleListItem _bleListItem){
        Iterator<Map.Entry<BleListItem,BleDevice>> it = bleDeviceHashMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<BleListItem,BleDevice> bleListItemBleDeviceEntry =it.next();
            BleListItem key = bleListItemBleDeviceEntry.getKey();
            if(key.getMac().equals(_bleListItem.getMac()))
            {
                it.remove();
            }
        }
    }

    /**
     * An empty exclusion list means every device may reconnect.
     */
    public boolean isBleReConnect(BleDevice _bleDevice){
        boolean reConn = true;
        for(BleDevice ble : disReConnectBles){
            if(_bleDevice.getMac().equals(ble.getMac()))
            {
                reConn = false;
            }
        }
        return reConn;
    }

    /**
     * Excludes every device currently in the map, connected or not, from automatic connection.
     */
    public void disReconnectAllBle(){
        disReConnectBles.clear();
        for(BleDevice ble : bleDeviceHashMap.values()){
            disReConnectBles.add(ble);
        }
    }

    public void connectSerial(String mac){
        // connect and removeByIterator run inside the loop and change bleDeviceHashMap, so the
        // loop walks a copy to avoid a ConcurrentModificationException on the original.
        Map<BleListItem,BleDevice> tempHashMap = new ConcurrentHashMap<>();
        tempHashMap.putAll(bleDeviceHashMap);
        for (Map.Entry<BleListItem,BleDevice> ble : tempHashMap.entrySet()){
            if(ble.getValue().getMac().equals(mac))
            {
                connect(ble.getValue());

                removeByIterator(ble.getKey());
            }
        }
    }

    public void disConnectSerial(String mac){
        // Safe to loop directly because nothing here changes bleDeviceHashMap; only the exclusion
        // list grows.
        for (BleDevice bledev : bleDeviceHashMap.values()){
            if(bledev.getMac().equals(mac))
            {
                bleManager.disconnect(bledev);

                disReConnectBles.add(bledev);
            }
        }
    }

    /**
     * Sends the same bytes to every connected device on the fixed service and characteristic. The
     * arguments true, true, 200 ask FastBle to split long data into packets, send each packet only
     * after the previous one succeeds, and wait 200 ms between packets.
     */
    public void write(byte[] _bytes){
        Log.d("BLE-WRITE", ByteUtils.byteToString(_bytes));
        List<BleDevice> bles = bleManager.getAllConnectedDevice();
        for (BleDevice bd:bles){
            bleManager.write(
                    bd,
                    ServiceUuid,
                    CharacterUuid,
                    _bytes,
                    true,
                    true,
                    200,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.d("BLE-WRITE", "WriteFailure");
                        }
                    });
        }
    }

    public void read(BleDevice dev){
        bleManager.read(
                dev,
                ServiceUuid,
                CharacterUuid,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                    }

                    @Override
                    public void onReadFailure(BleException exception) {

                    }
                });
    }

    public void notify(BleDevice bleDevice){
        bleManager.notify(bleDevice,
                ServiceUuid,
                CharacterUuid,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        String temp = "";
                        try {
                            // The decoded text is used only for the log; if GB2312 is unsupported,
                            // temp stays empty. Subscribers receive the raw bytes either way.
                            temp = new String(data,"GB2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Log.d("设备通知消息","长度:"+data.length+",内容:"+temp);
                        EventBus.getDefault().post(new MessageEvent(EventType.BT_NOTIFY_MESSAGE, data));
                    }
                });
    }

    byte[] getNowTemperature = {(byte)0xff,0x01,0x02,0x03,0x04,0x05,0x06,0x07,(byte)0xef};
    /**
     * Created when the Application is constructed, so it is bound to the main thread's looper and
     * the runnable runs there.
     */
    Handler handler = new Handler();
    /**
     * Once posted, it writes getNowTemperature to all connected devices and re-posts itself every
     * 4900 ms until it is removed from the handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            write(getNowTemperature);
            handler.postDelayed(this, 4900);
        }
    };

}
