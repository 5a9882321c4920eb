/*
 * Builds the lamp's mode page: nine tabs, each showing a wheel of 17 mode names, plus speed and
 * sensitivity seek bars. Tab position k (0 to 8) and wheel position together give a mode number
 * from 17k+1 to 17k+17, so 1 to 153 in all, which setModeByIndex sends through
 * MyApplication.write. Speed and sensitivity are stored in MyApplication when a bar is released.
 * Selecting the ninth tab sets MyApplication's isInQuandengMode flag, which the speed listener
 * reads. In onViewCreated, initView looks up the views, setData fills the lists and tabs, and only
 * then are listeners attached.
 */
package com.fenvara.quartzlamp.colorful_ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.itheima.wheelpicker.WheelPicker;
import com.fenvara.quartzlamp.R;
import com.fenvara.quartzlamp.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class mode extends Fragment {
    TextView tvSpeed, tvSen;
    SeekBar speedSeekbar, senSeekbar;
    private WheelPicker wpMode;
    private TabLayout mTab;

    /**
     * Tab titles in display order. onTabSelected identifies a tab by comparing its text to these
     * strings, so the titles must all differ.
     */
    List<String> listTab = new ArrayList<>();
    /**
     * Wheel entries for the first tab, names cmode1 to cmode17. Each following list holds the next
     * 17 names, ending with cmode137 to cmode153 in listMode9.
     */
    List<String> listMode1 = new ArrayList<>();
    List<String> listMode2 = new ArrayList<>();
    List<String> listMode3 = new ArrayList<>();
    List<String> listMode4 = new ArrayList<>();
    List<String> listMode5 = new ArrayList<>();
    List<String> listMode6 = new ArrayList<>();
    List<String> listMode7 = new ArrayList<>();
    List<String> listMode8 = new ArrayList<>();
    List<String> listMode9 = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mode_colorful, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
    }

    private void initView(View v) {
        tvSpeed = v.findViewById(R.id.speed_text);
        tvSen = v.findViewById(R.id.sen_text);
        wpMode = v.findViewById(R.id.wp_mode);
        mTab = v.findViewById(R.id.tab_mode);
        senSeekbar = v.findViewById(R.id.sen_seekbar);
        speedSeekbar = v.findViewById(R.id.speed_seekbar);


        setData();

        setListener();

        //选中默认的模式
        setModeByIndex(1);
    }

    private void setData() {
        listTab.add(getString(R.string.tab_mode1));
        listTab.add(getString(R.string.tab_mode2));
        listTab.add(getString(R.string.tab_mode3));
        listTab.add(getString(R.string.tab_mode4));
        listTab.add(getString(R.string.tab_mode5));
        listTab.add(getString(R.string.tab_mode6));
        listTab.add(getString(R.string.tab_mode7));
        listTab.add(getString(R.string.tab_mode8));
        listTab.add(getString(R.string.tab_mode9));

        // Strings are looked up by name, so resources cmode1 to cmode153 must exist. getIdentifier
        // returns 0 for a missing name and getString then throws Resources.NotFoundException. The
        // nine ranges meet without gap or overlap and match the offsets used in the listeners.
        for(int i = 1; i <= 17; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode1.add(getString(strId));
        }
        for(int i = 18; i <= 34; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode2.add(getString(strId));
        }
        for(int i = 35; i <= 51; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode3.add(getString(strId));
        }
        for(int i = 52; i <= 68; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode4.add(getString(strId));
        }
        for(int i = 69; i <= 85; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode5.add(getString(strId));
        }
        for(int i = 86; i <= 102; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode6.add(getString(strId));
        }
        for(int i = 103; i <= 119; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode7.add(getString(strId));
        }
        for(int i = 120; i <= 136; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode8.add(getString(strId));
        }
        for(int i = 137; i <= 153; i++) {
            String name = "cmode" + i;
            int strId = getResources().getIdentifier(name, "string", getContext().getPackageName());
            listMode9.add(getString(strId));
        }

        for(int i = 0; i < listTab.size(); i++) {
            mTab.addTab(mTab.newTab().setText(listTab.get(i)));
        }

        // The wheel starts on the first tab's list to match the mode written by initView.
        wpMode.setData(listMode1);

        // Both bars start from the values MyApplication kept from the last release, and the labels
        // are built from the resulting progress.
        speedSeekbar.setProgress(MyApplication.getInstance().speed);
        senSeekbar.setProgress(MyApplication.getInstance().sensitivity);
        tvSpeed.setText(getString(R.string.speed) + ":" + speedSeekbar.getProgress());
        tvSen.setText(getString(R.string.sensitivity) + ":" + senSeekbar.getProgress());
    }

    private void setListener() {
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //当手离开屏幕时调用此方法
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tvSpeed.setText(getString(R.string.speed) + ":" + seekBar.getProgress());
                // The uncapped progress is stored, so the bar shows the same value next time even
                // while the cap applies.
                MyApplication.getInstance().speed = seekBar.getProgress();
                //全灯模式下速度最大为70
                int temp = seekBar.getProgress();
                if(MyApplication.getInstance().isInQuandengMode && seekBar.getProgress() > 70) {
                    temp = 70;
                }
                MyApplication.getInstance().write(new byte[]{});
            }

            //当手点击屏幕时调用此方法
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tvSpeed.setText(getString(R.string.speed) + ":" + seekBar.getProgress());
            }

            //当seekbar状态改变时调用此方法
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Labels follow the bar while dragging. Values are saved and written only in
                // onStopTrackingTouch.
                tvSpeed.setText(getString(R.string.speed) + ":" + seekBar.getProgress());
            }
        });

        senSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tvSen.setText(getString(R.string.sensitivity) + ":" + seekBar.getProgress());
                MyApplication.getInstance().sensitivity = seekBar.getProgress();
                // Sensitivity 100 gives the frame bc 10 01 64 55. The byte cast keeps only the low
                // eight bits of the progress.
                MyApplication.getInstance().write(new byte[]{(byte) 0xbc, 0x10, 0x01, (byte) seekBar.getProgress(), (byte) 0x55});
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tvSen.setText(getString(R.string.sensitivity) + ":" + seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSen.setText(getString(R.string.sensitivity) + ":" + seekBar.getProgress());
            }
        });

        wpMode.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int i) {

            }

            @Override
            public void onWheelSelected(int i) {
                Log.e("mode", "=" + i);
                //写入模式
                switch (mTab.getSelectedTabPosition()) {
                    case 0:
                        setModeByIndex(i + 1);
                        break;
                    case 1:
                        setModeByIndex(i + 18);
                        break;
                    case 2:
                        setModeByIndex(i + 35);
                        break;
                    case 3:
                        setModeByIndex(i + 52);
                        break;
                    case 4:
                        setModeByIndex(i + 69);
                        break;
                    case 5:
                        setModeByIndex(i + 86);
                        break;
                    case 6:
                        setModeByIndex(i + 103);
                        break;
                    case 7:
                        setModeByIndex(i + 120);
                        break;
                    case 8:
                        setModeByIndex(i + 137);
                        break;
                }
            }

            @Override
            public void onWheelScrollStateChanged(int i) {

            }
        });

        mTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The branches match on the tab's text, not its position, so a tab whose title
                // equals none of tab_mode1 to tab_mode9 changes neither the wheel nor the mode.
                if (tab.getText().equals(getResources().getString(R.string.tab_mode1))) {
                    wpMode.setData(listMode1);
                    // Adds the tab's offset to whatever position the wheel reports after its data
                    // is replaced.
                    setModeByIndex(wpMode.getCurrentItemPosition() + 1);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode2))) {
                    wpMode.setData(listMode2);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 18);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode3))) {
                    wpMode.setData(listMode3);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 35);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode4))) {
                    wpMode.setData(listMode4);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 52);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode5))) {
                    wpMode.setData(listMode5);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 69);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode6))) {
                    wpMode.setData(listMode6);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 86);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode7))) {
                    wpMode.setData(listMode7);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 103);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode8))) {
                    wpMode.setData(listMode8);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 120);
                }
                else if (tab.getText().equals(getResources().getString(R.string.tab_mode9))) {
                    wpMode.setData(listMode9);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 137);
                }

                //进入或退出全灯模式
                if(tab.getText().equals(getResources().getString(R.string.tab_mode9))) {
                    Log.e("","");
                    MyApplication.getInstance().isInQuandengMode = true;
                    wpMode.setData(listMode9);
                    setModeByIndex(wpMode.getCurrentItemPosition() + 137);
                }else {
                    Log.e("","退出全灯模式");
                    MyApplication.getInstance().isInQuandengMode = false;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private void setModeByIndex(int index) {
        Log.d("modeIndex","=" + index);
        // Splits the index into index/255 and index%255, each sent as one byte between 0xbc 0x06
        // 0x02 and 0x55: index 39 gives 00 27, and index 153 gives 00 99. With 17 names per tab
        // the largest index here is 153, so the first value byte is 0. Index 255 would give 01 00.
        MyApplication.getInstance().write(new byte[]{(byte) 0xbc, 0x06, 0x02, (byte)(index / 255), (byte)(index % 255), (byte) 0x55});
    }
}
