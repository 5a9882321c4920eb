/*
 * Drives a lamp's microphone page. On view creation it asks for storage and record-audio
 * permission, binds the on/off image, two radio groups and a seek bar, and turns user input into
 * calls on the shared MyApplication and VoiceDBModule singletons. The source group picks device or
 * phone, and only the phone source opens VoiceDBModule capture, while isOn is set and
 * havePermission holds. requestMicPermission and onRequestPermissionsResult set havePermission,
 * and startMic and stopMic read it. The seek bar value is kept in MyApplication.micSeekbarValue,
 * so a new instance of this page starts from the last released position.
 */
package com.fenvara.quartzlamp.colorful_ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenvara.quartzlamp.R;
import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.utils.VoiceDBModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class mic extends Fragment implements View.OnClickListener {

    //声明变量
    private ImageView imgMic;
    private RadioGroup rgMicType, rgMicMode;
    private SeekBar micSeekBar;
    /**
     * Root of the inflated layout. initView looks up every control through it, so it must be
     * assigned before initView runs.
     */
    private View mContentView;

    /**
     * The user's on/off choice, kept apart from the source. With the device source selected a tap
     * only flips it, and a later switch to the phone source starts capture only if it is true.
     */
    private boolean isOn = true;
    /**
     * Starts true, so below API 23, where no runtime check runs, startMic and stopMic call
     * VoiceDBModule. requestMicPermission sets it false when record audio is missing, and the
     * grant callback sets it back.
     */
    private boolean havePermission = true;
    private static final int REQUEST_READ_STORAGE = 1;
    private static final int REQUEST_WRITE_STORAGE = 2;
    /**
     * The only request code this class passes to requestPermissions, whatever permissions that
     * request holds.
     */
    private static final int REQUEST_RECORD_AUDIO = 3;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_mic_colorful, container, false);

        //请求所需权限
        requestMicPermission();
        //初始化view
        initView();
        //点击事件
        clickEvent();
        return mContentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void requestMicPermission() {
        //版本判断。当手机系统不低于 23 时，才有必要去判断权限是否获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android shows one permission request at a time and cancels any made while one is
            // pending, so every missing permission goes into the one request below.
            List<String> missing = new ArrayList<>();
            //检查该权限是否已经获取
            int isExternalStorage = getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            //权限是否已经 授权 GRANTED---授权  DINIED---拒绝
            if (isExternalStorage != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                Log.d("","");
            }

            int isWriteStorage = getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            //权限是否已经 授权 GRANTED---授权  DINIED---拒绝
            if (isWriteStorage != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d("","");
            }

            int isRecordAudio = getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            //权限是否已经 授权 GRANTED---授权  DINIED---拒绝
            if (isRecordAudio != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.RECORD_AUDIO);
                Log.d("", "---录音权限不够---");
                havePermission = false;
            }
            // When nothing is missing no request is made, and havePermission keeps its current
            // value.
            if (!missing.isEmpty()) {
                //进行权限请求
                requestPermissions(missing.toArray(new String[0]), REQUEST_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_STORAGE:
                //返回结果数组不为空，并且结果数组中的第一个元素=授权
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("","");
                    requestMicPermission();
                }
                break;
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("","");
                    requestMicPermission();
                }
                break;
            case REQUEST_RECORD_AUDIO:
                // The request holds every missing permission: the microphone's answer is found by name.
                int record = Arrays.asList(permissions).indexOf(Manifest.permission.RECORD_AUDIO);
                if (record >= 0 && grantResults[record] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("", "---录音权限够了---");
                    havePermission = true;
                    // startMic ran without the permission when the page opened.
                    startMic();
                    // Asks again for anything still missing, such as a storage permission denied
                    // in the same dialog. With nothing missing it returns without a request.
                    requestMicPermission();
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        //初始化view各控件
        imgMic = mContentView.findViewById(R.id.mic_on_off);
        rgMicType = mContentView.findViewById(R.id.rg_mic_type);
        rgMicMode = mContentView.findViewById(R.id.rg_mic_mode);
        micSeekBar = mContentView.findViewById(R.id.mic_seekbar);
        //设置点击事件
        mContentView.findViewById(R.id.mic_on_off).setOnClickListener(this);
        //设置控件状态
        //设置拖动条状态
        if(micSeekBar.getProgress() != MyApplication.getInstance().micSeekbarValue) {
            // Restores the value saved by the last release of the bar in any instance of this
            // page.
            micSeekBar.setProgress(MyApplication.getInstance().micSeekbarValue);
        }
        //设置onoff图标状态
        startMic();
    }

    private void clickEvent() {
        rgMicType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_mic_device:
                        stopMic();
                        // check fires the mode group's listener, which writes the classic frame.
                        // When classic is already checked no change event fires, so the frame is
                        // written here instead, and either way one write follows the switch to the
                        // device source.
                        if(rgMicMode.getCheckedRadioButtonId() != R.id.rb_classic) {
                            rgMicMode.check(R.id.rb_classic);
                        } else {
                            MyApplication.getInstance().write(new byte[]{});
                        }
                        rgMicMode.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_mic_phone:
                        if (isOn) {
                            startMic();
                        }
                        // INVISIBLE hides the mode choices but keeps their space in the layout.
                        rgMicMode.setVisibility(View.INVISIBLE);
                        MyApplication.getInstance().write(new byte[]{});
                        break;
                }
            }
        });

        rgMicMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_classic:
                        MyApplication.getInstance().write(new byte[]{});
                        break;
                    case R.id.rb_soft:
                        MyApplication.getInstance().write(new byte[]{});
                        break;
                    case R.id.rb_dynamic:
                        MyApplication.getInstance().write(new byte[]{});
                        break;
                    case R.id.rb_disco:
                        MyApplication.getInstance().write(new byte[]{});
                        break;
                }
            }
        });

        //进度调节条，需要拖动结束后再发送哦
        micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //控件被释放时发送数据
                MyApplication.getInstance().micSeekbarValue = seekBar.getProgress();
                // The frame starts with 0xbc and ends with 0x55, with the progress in the fourth
                // byte: progress 40 gives bc 12 01 28 55. The byte cast keeps only the low eight
                // bits of the progress.
                MyApplication.getInstance().write(new byte[]{(byte)0xbc,(byte)0x12,(byte)0x01,(byte)seekBar.getProgress(),(byte)0x55});
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //控件拖动时不断调用，不发送数据
            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mic_on_off:
                if (isOn) {
                    isOn = false;

                    // Only the phone source has capture to stop. With the device source just the
                    // flag changes.
                    if (rgMicType.getCheckedRadioButtonId() == R.id.rb_mic_phone) {
                        stopMic();
                    }
                } else {
                    isOn = true;
                    if (rgMicType.getCheckedRadioButtonId() == R.id.rb_mic_phone) {
                        startMic();
                    }
                }
                break;
            default:
                break;
        }
    }

    //开启麦克风
    private void startMic() {
        Log.e("","onoff_on_btn");
        // Without the permission, capture is not opened, but the icon below still changes.
        if(havePermission) {
            //输入实时数据
            VoiceDBModule.getInstance().isRGB = false;
            VoiceDBModule.getInstance().openVoiceDB();
        }
        imgMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off));
    }

    //停止麦克风
    private void stopMic() {
        Log.e("","onoff_off_btn");
        if (havePermission) {
            //停止输入
            VoiceDBModule.getInstance().closeVoiceDB();
        }
        imgMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_on));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes capture when the page is destroyed, whichever source is selected, as long as
        // havePermission is true.
        stopMic();
    }
}
