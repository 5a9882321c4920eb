/*
 * Fragment for editing two weekly lamp schedules, one for switching on and one for switching off,
 * and sending each to the connected Bluetooth device. When the view is created, it reads the on
 * schedule and then the off schedule from the first connected device, decodes hour, minute and day
 * flags into fields, and refreshes the views. Changes from the time dialog, day buttons, half-day
 * switches or master switch each rebuild a 9-byte frame in setOpenSet or setCloseSet and write it
 * through MyApplication. All of these paths share the hour and minute fields and two 8-entry flag
 * arrays, whose entry 7 is the enable flag.
 */
package com.fenvara.quartzlamp.colorful_ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.itheima.wheelpicker.WheelPicker;
import com.kyleduo.switchbutton.SwitchButton;
import com.fenvara.quartzlamp.R;
import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.utils.TimerUtils;
import com.fenvara.quartzlamp.view.WeekBtn;
import com.liys.lswitch.BaseSwitch;
import com.liys.lswitch.LSwitch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 定时功能
 */
public class timer extends Fragment implements View.OnClickListener {


    /**
     * Master switch; its state is copied into entry 7 of both flag arrays, and a frame is resent
     * for each array whose flag changes.
     */
    private LSwitch switchButton_open;
    private TextView textView_time_open;
    private TextView textView_time_close;
    /**
     * Half-day switches: when checked, the send methods add 12 to the hour, and the update methods
     * check them when the stored hour is 12 or more.
     */
    private SwitchButton sbTimeOn;
    private SwitchButton sbTimeOff;
    /**
     * Buttons for the on schedule; weekBtn11 to weekBtn17 toggle entries 0 to 6 of
     * week_select_open.
     */
    private WeekBtn weekBtn11;
    private WeekBtn weekBtn12;
    private WeekBtn weekBtn13;
    private WeekBtn weekBtn14;
    private WeekBtn weekBtn15;
    private WeekBtn weekBtn16;
    private WeekBtn weekBtn17;

    /**
     * Buttons for the off schedule; weekBtn21 to weekBtn27 toggle entries 0 to 6 of
     * week_select_close.
     */
    private WeekBtn weekBtn21;
    private WeekBtn weekBtn22;
    private WeekBtn weekBtn23;
    private WeekBtn weekBtn24;
    private WeekBtn weekBtn25;
    private WeekBtn weekBtn26;
    private WeekBtn weekBtn27;


    /**
     * After a device read these hold the raw hour byte until the update methods subtract 12 from
     * values of 12 or more; after a dialog pick they hold 1 to 12. Every send reduces the hour
     * modulo 12 first.
     */
    private int open_hour = 0;   //开灯的时控-小时
    private int open_min = 0;   //开灯的时控-分钟
    private int close_hour = 0;   //关灯的时控-小时
    private int close_min = 0;   //关灯的时控-分钟
    /**
     * Entries 0 to 6 are day flags sent as bits 0 to 6 and entry 7 is sent as bit 7; a device read
     * replaces the whole array with the decoded byte.
     */
    private boolean[] week_select_open = {false, false, false, false, false, false, false, false}; //开灯的时控-星期，第8位为是否启用
    private boolean[] week_select_close = {false, false, false, false, false, false, false, false}; //关灯的时控-星期，第8位为是否启用


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView looks views up in the inflated layout, so it has to run after onCreateView
        // returns.
        initView(view);
    }

    private void initView(View view) {
        switchButton_open = view.findViewById(R.id.btn_onoff);
        textView_time_open = view.findViewById(R.id.time_text_open);
        textView_time_close = view.findViewById(R.id.time_text_close);
        sbTimeOn = view.findViewById(R.id.sb_time_on);
        sbTimeOff = view.findViewById(R.id.sb_time_off);
        textView_time_open.setOnClickListener(this);
        textView_time_close.setOnClickListener(this);


        weekBtn11 = view.findViewById(R.id.button_11);
        weekBtn12 = view.findViewById(R.id.button_12);
        weekBtn13 = view.findViewById(R.id.button_13);
        weekBtn14 = view.findViewById(R.id.button_14);
        weekBtn15 = view.findViewById(R.id.button_15);
        weekBtn16 = view.findViewById(R.id.button_16);
        weekBtn17 = view.findViewById(R.id.button_17);

        weekBtn21 = view.findViewById(R.id.button_21);
        weekBtn22 = view.findViewById(R.id.button_22);
        weekBtn23 = view.findViewById(R.id.button_23);
        weekBtn24 = view.findViewById(R.id.button_24);
        weekBtn25 = view.findViewById(R.id.button_25);
        weekBtn26 = view.findViewById(R.id.button_26);
        weekBtn27 = view.findViewById(R.id.button_27);

        weekBtn11.setWeekString(getString(R.string.w1));
        weekBtn12.setWeekString(getString(R.string.w2));
        weekBtn13.setWeekString(getString(R.string.w3));
        weekBtn14.setWeekString(getString(R.string.w4));
        weekBtn15.setWeekString(getString(R.string.w5));
        weekBtn16.setWeekString(getString(R.string.w6));
        weekBtn17.setWeekString(getString(R.string.w7));
        weekBtn21.setWeekString(getString(R.string.w1));
        weekBtn22.setWeekString(getString(R.string.w2));
        weekBtn23.setWeekString(getString(R.string.w3));
        weekBtn24.setWeekString(getString(R.string.w4));
        weekBtn25.setWeekString(getString(R.string.w5));
        weekBtn26.setWeekString(getString(R.string.w6));
        weekBtn27.setWeekString(getString(R.string.w7));


        weekBtn11.setOnClickListener(onClickListener_open);
        weekBtn12.setOnClickListener(onClickListener_open);
        weekBtn13.setOnClickListener(onClickListener_open);
        weekBtn14.setOnClickListener(onClickListener_open);
        weekBtn15.setOnClickListener(onClickListener_open);
        weekBtn16.setOnClickListener(onClickListener_open);
        weekBtn17.setOnClickListener(onClickListener_open);
        weekBtn21.setOnClickListener(onClickListener_close);
        weekBtn22.setOnClickListener(onClickListener_close);
        weekBtn23.setOnClickListener(onClickListener_close);
        weekBtn24.setOnClickListener(onClickListener_close);
        weekBtn25.setOnClickListener(onClickListener_close);
        weekBtn26.setOnClickListener(onClickListener_close);
        weekBtn27.setOnClickListener(onClickListener_close);

        //更新灯的信息
        getDeviceOpenTimer();
        // getDeviceOpenTimer only starts a read that reports through a callback, so the steps
        // below run with the current field values before the device's values arrive.
        TimerUtils.updatePhoneTimerToLight();

        //更新ui
        week_select_open[7] = true;
        // Both schedules start enabled, so the master switch listener sends a frame only when the
        // switch state differs from true.
        week_select_close[7] = true;
        switchButton_open.setOnCheckedListener(new BaseSwitch.OnCheckedListener() {

            @Override
            public void onChecked(boolean isChecked) {
                // Each schedule is resent only if its enable flag really changes. For example,
                // switching off while both flags are true clears bit 7 in both arrays and writes
                // two frames.
                if (isChecked != week_select_open[7]) {
                    week_select_open[7] = isChecked;
                    setOpenSet();
                }
                if (isChecked != week_select_close[7]) {
                    week_select_close[7] = isChecked;
                    setCloseSet();
                }
                Log.e("开关灯-是否启用", isChecked + "");
            }
        });

        sbTimeOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The on frame is resent whatever the enable flag, so the new 12-hour shift
                // reaches the device at once.
                setOpenSet();
            }
        });
        sbTimeOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The off frame is resent only while the off schedule is enabled.
                if (week_select_close[7])
                    setCloseSet();
            }
        });
        // Until a read answers, the fields are zero, so each label is built from hour 12, minute
        // 0, and both half-day switches are set unchecked.
        updateOpenTimeByData();
        updateCloseTimeByData();
        updateWeekByData();
    }


    public byte getBoolArrayByte(boolean[] data) {
        // Sets bit i when data[i] is true, so an 8-entry array fills one byte. For example,
        // entries 0, 2 and 7 give 1 + 4 + 128 = 0x85, which is -123 as a byte. The compound OR
        // narrows each step to a byte, so entries past index 7 are lost.
        byte bit = 0;
        for (int i = 0; i < data.length; i++) {
            bit |= (data[i] ? 1 << i : 0 << i);
        }
        return (byte) bit;
    }

    /**
     * 设置开灯的时控
     */
    private void setOpenSet() {

        // Frame layout: three fixed leading bytes, hour, minute, 0x00, 0x00 for the on schedule,
        // the day byte, and a fixed end byte. For example, a picked hour of 3 goes out as 15 with
        // the switch checked and as 3 without it. A picked hour of 12 goes out as 12 or 0.
        Log.d("设置Timer开灯信息：", open_hour + "," + open_min + "," + getBoolArrayByte(week_select_open));
        if (sbTimeOn.isChecked()) {
            MyApplication.getInstance().write(new byte[]{0x7e, 0x08, (byte) 0x82, (byte) (open_hour % 12 + 12), (byte) open_min, 0x00, 0x00, getBoolArrayByte(week_select_open), (byte) 0xef});
        } else {
            MyApplication.getInstance().write(new byte[]{0x7e, 0x08, (byte) 0x82, (byte) (open_hour % 12), (byte) open_min, 0x00, 0x00, getBoolArrayByte(week_select_open), (byte) 0xef});
        }

    }

    /**
     * 设置关灯的时控
     */
    private void setCloseSet() {

        // Same frame as setOpenSet, except that byte 6 is 0x01 instead of 0x00 and it carries
        // close_hour, close_min and week_select_close.
        Log.d("", close_hour + "," + close_min + "," + getBoolArrayByte(week_select_close));
        if (sbTimeOff.isChecked()) {
            MyApplication.getInstance().write(new byte[]{0x7e, 0x08, (byte) 0x82, (byte) (close_hour % 12 + 12), (byte) close_min, 0x00, 0x01, getBoolArrayByte(week_select_close), (byte) 0xef});
        } else {
            MyApplication.getInstance().write(new byte[]{0x7e, 0x08, (byte) 0x82, (byte) (close_hour % 12), (byte) close_min, 0x00, 0x01, getBoolArrayByte(week_select_close), (byte) 0xef});
        }
    }

    /**
     * 更新开灯时间
     */
    private void updateOpenTimeByData() {

        // Folds an hour of 12 or more into the switch and the 0 to 11 field. For example, 15
        // becomes 3 with the switch checked. Hour 0 is shown as 12.
        if (open_hour >= 12) {
            open_hour -= 12;
            sbTimeOn.setChecked(true);
        } else {
            sbTimeOn.setChecked(false);
        }
        textView_time_open.setText(TimerUtils.getTimerString(open_hour == 0 ? 12 : open_hour, open_min));
    }

    /**
     * 更新关灯时间
     */
    private void updateCloseTimeByData() {
        // Same folding for the off time. For example, 12 becomes 0 with the switch checked and is
        // shown as 12.
        if (close_hour >= 12) {
            close_hour -= 12;
            sbTimeOff.setChecked(true);
        } else {
            sbTimeOff.setChecked(false);
        }
        textView_time_close.setText(TimerUtils.getTimerString(close_hour == 0 ? 12 : close_hour, close_min));
    }

    /**
     * 根据数据更新星期按钮的选中状态
     */
    private void updateWeekByData() {
        //开灯
        weekBtn11.setSelect(week_select_open[0]);
        // Only entries 0 to 6 have day buttons; entry 7 has none.
        weekBtn12.setSelect(week_select_open[1]);
        weekBtn13.setSelect(week_select_open[2]);
        weekBtn14.setSelect(week_select_open[3]);
        weekBtn15.setSelect(week_select_open[4]);
        weekBtn16.setSelect(week_select_open[5]);
        weekBtn17.setSelect(week_select_open[6]);

        //关灯
        weekBtn21.setSelect(week_select_close[0]);
        weekBtn22.setSelect(week_select_close[1]);
        weekBtn23.setSelect(week_select_close[2]);
        weekBtn24.setSelect(week_select_close[3]);
        weekBtn25.setSelect(week_select_close[4]);
        weekBtn26.setSelect(week_select_close[5]);
        weekBtn27.setSelect(week_select_close[6]);

    }

    /**
     * @return BIT转换为boolean[], 固定8位
     */
    public static boolean[] getBooleanArray(byte bit) {
        // Inverse of getBoolArrayByte, reading the lowest bit first. For example, 0x85 gives true
        // at indexes 0, 2 and 7. Each shift moves the next original bit into position 0, so the
        // sign extension of the byte shift does not affect the 8 bits that are read.
        boolean[] booleans = new boolean[8];
        for (int i = 0; i <= 7; i++) {
            if ((bit & 0x01) == 1) {
                booleans[i] = true;
            } else {
                booleans[i] = false;
            }
            bit >>= 1;
        }
        return booleans;
    }

    /**
     * 选择时间
     *
     * @param type 1 为开灯时间
     *             2 为关灯时间
     */
    private void chooseTime(int type) {

        // Opens a bottom dialog with hour and minute wheels set to the phone's current time.
        // Confirming stores the picked time in the fields for the given type, updates its label
        // and sends the frame. Cancelling only dismisses the dialog.
        Dialog bottomDialog = new Dialog(getContext(), R.style.CustomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_time, null);
        Button bt_negative = contentView.findViewById(R.id.bt_time_negtive);
        Button bt_positive = contentView.findViewById(R.id.bt_time_positive);
        WheelPicker wheelPickerHour = contentView.findViewById(R.id.wheel_picker_hour);
        WheelPicker wheelPickerMinute = contentView.findViewById(R.id.wheel_picker_minute);

        List<Integer> date_h = new ArrayList<>();
        List<Integer> date_min = new ArrayList<>();

        // The hour wheel lists 1 to 12, so position p means hour p + 1. The minute wheel lists 0
        // to 59, so its position equals the minute.
        for (int i = 1; i <= 12; i = i + 1) {
            date_h.add(i);
        }
        for (int i = 0; i <= 59; i = i + 1) {
            date_min.add(i);
        }
        wheelPickerHour.setData(date_h);
        wheelPickerMinute.setData(date_min);

        //获取手机时间
        Calendar calendar = Calendar.getInstance();
        //当前系统的小时
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        // Calendar.HOUR runs 0 to 11. Hour 3 selects position 2, whose item is 3. Hour 0 selects
        // position 11, whose item is 12.
        wheelPickerHour.setSelectedItemPosition((hour + 11) % 12); //下标比上时间少1, 0 点为 12
        wheelPickerMinute.setSelectedItemPosition(minute);

        bottomDialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Stretches the dialog content to the full screen width; gravity BOTTOM anchors it to the
        // bottom edge.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
        bt_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
        bt_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (type == 1) {
                    // Stores the picked 1 to 12 hour without a shift. The half-day switch, not
                    // this value, decides the +12 when setOpenSet sends it.
                    open_hour = wheelPickerHour.getCurrentItemPosition() + 1;
                    open_min = wheelPickerMinute.getCurrentItemPosition();
                    textView_time_open.setText(TimerUtils.getTimerString(open_hour, open_min));
                    setOpenSet();
                } else {
                    close_hour = wheelPickerHour.getCurrentItemPosition() + 1;
                    close_min = wheelPickerMinute.getCurrentItemPosition();
                    textView_time_close.setText(TimerUtils.getTimerString(close_hour, close_min));
                    setCloseSet();
                }
                bottomDialog.dismiss();
            }
        });

    }


    /**
     * 获取开灯的时控信息
     */
    private void getDeviceOpenTimer() {
        // Writes an empty array, then reads from the first connected device only. Nothing happens
        // when no device is connected.
        MyApplication.getInstance().write(new byte[]{});
        List<BleDevice> list = MyApplication.getInstance().bleManager.getAllConnectedDevice();

        if (list.size() > 0) {

            MyApplication.getInstance().bleManager.read(list.get(0), MyApplication.ServiceUuid, MyApplication.CharacterUuid, new BleReadCallback() {

                @Override
                public void onReadSuccess(byte[] data) {
                    Log.e("获取设备的消息-用户开灯信息" + data[3] + "," + data[4] + "," + data[7], data.toString());
                    // An hour byte of -1 (0xff) makes the method call itself and read again, for
                    // as long as replies carry -1. Otherwise bytes 3, 4 and 7 are taken as hour,
                    // minute and day flags, the same offsets the send methods write.
                    if (data[3] == -1) {
                        getDeviceOpenTimer();
                    } else {
                        week_select_open = getBooleanArray(data[7]);
                        open_hour = data[3];
                        open_min = data[4];
                        updateOpenTimeByData();
                        updateWeekByData();
                        // The off schedule is read only after the on schedule has been read
                        // successfully, so the two reads never overlap.
                        getDeviceCloseTimer();

                    }
                }

                // A failed read is ignored, so the off read is never started and the fields keep
                // their earlier values.
                @Override
                public void onReadFailure(BleException exception) {
                }
            });
        }
    }

    /**
     * 获取关灯的时控信息
     */
    private void getDeviceCloseTimer() {
        MyApplication.getInstance().write(new byte[]{});
        List<BleDevice> list = MyApplication.getInstance().bleManager.getAllConnectedDevice();

        if (list.size() > 0) {

            MyApplication.getInstance().bleManager.read(list.get(0), MyApplication.ServiceUuid, MyApplication.CharacterUuid, new BleReadCallback() {

                @Override
                public void onReadSuccess(byte[] data) {
                    Log.e("获取设备的消息-用户关灯信息" + data[3] + "," + data[4] + "," + data[7], data.toString());
                    // Same retry rule and byte offsets as the on read. This is the last step of
                    // the chain.
                    if (data[3] == -1) {
                        getDeviceCloseTimer();
                    } else {
                        week_select_close = getBooleanArray(data[7]);
                        close_hour = data[3];
                        close_min = data[4];
                        updateCloseTimeByData();
                        updateWeekByData();

                    }
                }

                @Override
                public void onReadFailure(BleException exception) {
                }
            });
        }
    }

    View.OnClickListener onClickListener_open = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A tap flips one day, refreshes all fourteen day buttons and resends the whole on
            // frame. An unknown id flips nothing but still resends the frame.
            switch (v.getId()) {
                case R.id.button_11:
                    week_select_open[0] = !week_select_open[0];
                    break;
                case R.id.button_12:
                    week_select_open[1] = !week_select_open[1];
                    break;
                case R.id.button_13:
                    week_select_open[2] = !week_select_open[2];
                    break;
                case R.id.button_14:
                    week_select_open[3] = !week_select_open[3];
                    break;
                case R.id.button_15:
                    week_select_open[4] = !week_select_open[4];
                    break;
                case R.id.button_16:
                    week_select_open[5] = !week_select_open[5];
                    break;
                case R.id.button_17:
                    week_select_open[6] = !week_select_open[6];
                    break;
                default:
                    break;
            }
            updateWeekByData();
            setOpenSet();

        }
    };


    View.OnClickListener onClickListener_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same toggle, refresh and resend as the on listener, applied to week_select_close and
            // the off frame.
            switch (v.getId()) {
                case R.id.button_21:
                    week_select_close[0] = !week_select_close[0];
                    break;
                case R.id.button_22:
                    week_select_close[1] = !week_select_close[1];
                    break;
                case R.id.button_23:
                    week_select_close[2] = !week_select_close[2];
                    break;
                case R.id.button_24:
                    week_select_close[3] = !week_select_close[3];
                    break;
                case R.id.button_25:
                    week_select_close[4] = !week_select_close[4];
                    break;
                case R.id.button_26:
                    week_select_close[5] = !week_select_close[5];
                    break;
                case R.id.button_27:
                    week_select_close[6] = !week_select_close[6];
                    break;
                default:
                    break;
            }
            updateWeekByData();
            setCloseSet();
        }
    };


    @Override
    public void onClick(View v) {

        // Only the two time labels use this listener: type 1 edits the on time and type 2 the off
        // time.
        switch (v.getId()) {


            case R.id.time_text_open:
                chooseTime(1);
                break;
            case R.id.time_text_close:
                chooseTime(2);
                break;

        }
    }
}
