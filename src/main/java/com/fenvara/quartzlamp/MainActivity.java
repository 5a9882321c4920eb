/*
 * Launcher screen that lists discovered lamps and switches between four fragment pages. onCreate
 * wires each button to its page, subscribes to the EventBus and checks Bluetooth permissions. Once
 * every permission is granted, either already or after the dialog, MyApplication.startScan(true)
 * begins scanning. Every MessageEvent rebuilds the list from the keys of MyApplication's
 * bleDeviceHashMap until onDestroy unsubscribes.
 */
package com.fenvara.quartzlamp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvara.quartzlamp.adapter.BleListAdapter;
import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.colorful_ui.mic;
import com.fenvara.quartzlamp.colorful_ui.mode;
import com.fenvara.quartzlamp.colorful_ui.music;
import com.fenvara.quartzlamp.colorful_ui.timer;
import com.fenvara.quartzlamp.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Lists the lamps found and offers the four pages: mode, mic, music and timer.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_BLUETOOTH = 1;

    private RecyclerView bleList;
    /**
     * Created once with the activity and reused on every visit. Index i must match the button at
     * index i in onCreate, and none is attached until its button is first clicked.
     */
    private final Fragment[] pages = {new mode(), new mic(), new music(), new timer()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bleList = findViewById(R.id.ble_list);
        bleList.setLayoutManager(new LinearLayoutManager(this));
        // Shows whatever devices the application already knows before any event arrives.
        refreshList();

        int[] buttons = {R.id.btn_mode, R.id.btn_mic, R.id.btn_music, R.id.btn_timer};
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a local so the lambda captures a fixed page, since it cannot use the
            // changing loop index.
            Fragment page = pages[i];
            findViewById(buttons[i]).setOnClickListener(v -> showPage(page));
        }

        EventBus.getDefault().register(this);
        requestBluetooth();
    }

    @Override
    protected void onDestroy() {
        // EventBus keeps its subscribers until they unregister, so skipping this would keep
        // sending events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void requestBluetooth() {
        // Android 12 and later split Bluetooth into separate scan, advertise and connect runtime
        // permissions. Older releases need fine location to scan.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only permissions not yet held are requested; when none are missing, the scan starts
        // without a dialog.
        if (missing.isEmpty()) {
            MyApplication.getInstance().startScan(true);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_BLUETOOTH);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The superclass runs before the request-code check, so results of other requests still
        // get its handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_BLUETOOTH) {
            return;
        }
        // One denial leaves the scan unstarted, and requestBluetooth only asks again from
        // onCreate.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        MyApplication.getInstance().startScan(true);
    }

    /**
     * Shows one page and hides the others, adding the page the first time it is shown.
     */
    private void showPage(Fragment page) {
        // Other pages are hidden rather than removed, so each keeps its fragment and state between
        // visits. For example, showing mic after mode hides mode and adds mic on mic's first
        // visit.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment other : pages) {
            if (other != page && other.isAdded()) {
                transaction.hide(other);
            }
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(R.id.page_container, page);
        }
        transaction.commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Every event type, from scan updates to notifications, rebuilds the adapter from scratch.
        // ThreadMode.MAIN runs this on the main thread, where views may be touched.
        refreshList();
    }

    private void refreshList() {
        bleList.setAdapter(new BleListAdapter(new ArrayList<>(MyApplication.getInstance().bleDeviceHashMap.keySet())));
    }
}
