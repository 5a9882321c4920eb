/*
 * Plays songs from the device and turns the music into colour frames for a lamp. The permission
 * request and initView build a MediaPlayer and, when the microphone permission is held, a
 * Visualizer on that player's audio session. The waveform callback stores a loudness in
 * currentVolume. The FFT callback finds the strongest frequency bin, picks a colour from
 * ColorUtils.COLOR_LIST_140 and passes it to convertArgbToRgb, which sends hue and saturation
 * through MyApplication. Playback steps through LocalMusicUtils.list by currentPlaySongIndex, and
 * a one-second Timer keeps the seekbar and elapsed-time text in step.
 */
package com.fenvara.quartzlamp.colorful_ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvara.quartzlamp.R;
import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.entity.Song;
import com.fenvara.quartzlamp.utils.ColorUtils;
import com.fenvara.quartzlamp.utils.DurationUtils;
import com.fenvara.quartzlamp.utils.LocalMusicUtils;
import com.fenvara.quartzlamp.utils.RgbToHsv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class music extends Fragment implements View.OnClickListener  {
    private static final int REQUEST_READ_STORAGE = 1;
    private static final int REQUEST_WRITE_STORAGE = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;
    private View mContentView;
    SeekBar musicSeekbar;
    ImageView playOrPause;
    //监听音乐
    private Visualizer visualizer;
    /**
     * Written by the waveform callback, and the FFT callback uses the latest value to compute the
     * colour's alpha argument.
     */
    private int currentVolume;//当前音量

    Timer timer;
    /**
     * Written by the FFT callback. The waveform callback only logs it.
     */
    private int currentFrequency;//频率
    /**
     * Only the microphone result changes this flag. It starts true, so below Android M, where
     * there is no runtime check, every feature runs.
     */
    private boolean havePermission = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView=inflater.inflate(R.layout.fragment_music,container,false);
        //请求权限
        requestMusicPermission();
        //初始化View
        initView();
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 请求权限
     */
    private void requestMusicPermission(){
        // Below Android M permissions are granted at install, so nothing is checked or asked.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Android shows one permission request at a time and cancels any made while one is
            // pending, so every missing permission goes into the one request below.
            List<String> missing = new ArrayList<>();
            if(this.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                //读权限不够
                missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                Log.d("权限请求","---读权限不够---");
            }
            if(this.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                //写权限不够
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d("权限请求","---写权限不够---");
            }
            if(this.getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
                //录音权限不够
                missing.add(Manifest.permission.RECORD_AUDIO);
                Log.d("权限请求","---录音权限不够---");
                // A missing storage permission is requested but does not block the player. Only
                // the microphone gates the visualizer and the controls.
                havePermission=false;
            }
            if(!missing.isEmpty()){
                requestPermissions(missing.toArray(new String[0]),REQUEST_RECORD_AUDIO);
            }
        }
    }

    /**
     * 权限同意回调函数
     * @param requestCode：请求权限号
     * @param permissions：权限
     * @param grantResults：权限处理的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_READ_STORAGE:
                //读权限申请返回
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Log.d("权限请求","---读权限够了---");
                    requestMusicPermission();
                }
                break;
            case REQUEST_WRITE_STORAGE:
                //写权限申请返回
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Log.d("权限请求","---写权限够了---");
                    requestMusicPermission();
                }
                break;
            case REQUEST_RECORD_AUDIO:
                //录音权限申请返回
                // The request holds every missing permission: the microphone's answer is found by name.
                int record = Arrays.asList(permissions).indexOf(Manifest.permission.RECORD_AUDIO);
                // grantResults lines up with permissions by position, so the microphone's index
                // picks its own result.
                if(record>=0 && grantResults[record]==PackageManager.PERMISSION_GRANTED){
                    Log.d("权限请求","---录音权限够了---");
                    havePermission=true;
                    // The visualizer and the songs are set up only with this permission, so the
                    // page is set up again on a new player.
                    mMediaPlayer.release();
                    initView();
                    // Checks all three permissions again and asks once more for any that are still
                    // denied.
                    requestMusicPermission();
                }
                break;
                default:break;
        }
    }

    /**
     * Looks up the views and wires the buttons to onClick. It builds a fresh MediaPlayer on every
     * call, so a second call needs the old one released first, as the permission callback does.
     */
    private void initView() {
        musicSeekbar=mContentView.findViewById(R.id.musci_seekbar);
        playOrPause=mContentView.findViewById(R.id.music_playOrPause);
        musicStartTime =mContentView.findViewById(R.id.music_start_text);
        musicEndTime=mContentView.findViewById(R.id.music_end_text);
        songName=mContentView.findViewById(R.id.tv_song_name);
        artist=mContentView.findViewById(R.id.tv_artist);
        albumTitle=mContentView.findViewById(R.id.tv_allbum_title);
        mContentView.findViewById(R.id.music_btn_last).setOnClickListener(this);
        mContentView.findViewById(R.id.music_btn_next).setOnClickListener(this);
        playOrPause.setOnClickListener(this);
        //读取音乐
        mMediaPlayer = new MediaPlayer();
        // The Visualizer listens to this player's session id, so it must be built after the player
        // that plays the songs.
        if(havePermission) {
            // 创建一个Visualizer对象，然后通过enable方法就可以获取音乐的频率和采样量
            visualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            // 设置采样的大小
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // 设置监听
            visualizer.setDataCaptureListener(
                    visualListen, Visualizer.getMaxCaptureRate() / 4, true, true);
            // 启用监听
            visualizer.setEnabled(true);
            LocalMusicUtils.getmusic(getContext());
            MyPause();
        }
        /*
            是否播放到音乐的末尾
         */
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(!havePermission){
                    return;
                }
                if(LocalMusicUtils.list.size()<=0){
                    return;
                }
                //播放完成 播放下一首
                if(currentPlaySongIndex + 1 >= LocalMusicUtils.list.size()){
                    currentPlaySongIndex=0;
                }else {
                    currentPlaySongIndex = currentPlaySongIndex + 1;
                }
                //播放下一首
                PlayMusicByIndex(currentPlaySongIndex);
            }
        });

        musicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //按住播放条
                stopTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //获取seekbar的进度
                if(!havePermission){
                    return;
                }
                // The seekbar's max is the song duration (set in PlayMusicByIndex), so progress is
                // a position in the same units as seekTo.
                int progress = seekBar.getProgress();
                mMediaPlayer.seekTo(progress);
                //重新获取播放进度
                getProgress();
            }
        });
    }

    /**
     * 接口回调
     */
    Visualizer.OnDataCaptureListener visualListen=new Visualizer.OnDataCaptureListener() {
        /**
         * 采样468只是音量大小
         * @param visualizer
         * @param bytes
         * @param samplingRate：其实这个与OnFftDataCapture表达一毛一样
         */
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            Log.i("xiaozhu", "waveform" + bytes.length);
            // This is the sum of squared samples. A long holds it for any capture size Visualizer
            // allows.
            long v = 0;
            // The waveform's 8-bit samples are unsigned and centred at 128.
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff reads the signed byte as 0–255 before the centre is
                // subtracted.
                v += Math.pow((bytes[i] & 0xff) - 128, 2);
            }
            // This is the mean power in decibels. If every sample is 10 from 128, the mean is 100
            // and the result is 20. A silent buffer gives log10(0), which is -Infinity, and the int
            // cast turns it into Integer.MIN_VALUE.
            double volume = 10 * Math.log10(v / (double) bytes.length);
            currentVolume= (int) (volume);
            Log.e("频率onWave", "=" + currentFrequency);
        }

        /**
         * 采样率决定了频率的大小
         * 采样率：每秒钟捕获频率的个数
         * 频率：采样率/2
         * @param visualizer
         * @param bytes
         * @param samplingRate：采样率
         */
        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            //将采样点转化为频点
            int maxIndex = 0;
            // The FFT buffer holds one real byte and one imaginary byte per bin, so there are half
            // as many bins as bytes.
            float[] band = new float[bytes.length / 2];
            for (int i = 0; i < band.length; i++) {
                band[i] = (float) Math.hypot(bytes[2 * i], bytes[2 * i + 1]);
                // The comparison is strict, so on a tie the lower bin is kept.
                maxIndex = band[maxIndex] < band[i] ? i : maxIndex;
            }
            //频率是bytes的一半，采样频率是2，元素中间，实部，虚部相差了2，隔过虚部进入下一实部
            // The sampling rate is in millihertz, so the product is worked out in a long.
            currentFrequency=(int) ((long) maxIndex*samplingRate/bytes.length);

            Log.e("频率onFft", "=" + currentFrequency);

            // A negative value would make the % 140 remainder negative and index outside the
            // colour table.
            if(currentFrequency<0){
                return;
            }
            // The first argument rises with loudness: at 40 dB it is 0.02*(40-30) = 0.2.
            // convertArgbToRgb reads only the low 24 bits, so this value does not reach the lamp
            // frame.
            convertArgbToRgb(ColorUtils.argb(0.02f*(currentVolume-30),
                    Color.red(ColorUtils.COLOR_LIST_140[currentFrequency%140]),
                    Color.green(ColorUtils.COLOR_LIST_140[currentFrequency%140]),
                    Color.blue(ColorUtils.COLOR_LIST_140[currentFrequency%140]))
            );
        }
    };



    //点击页面监听

    @Override
    public void onClick(View v) {
        // Without the microphone permission every button is ignored.
        if(!havePermission){
            return;
        }
        switch (v.getId()){
            //暂停上一首下一首播放音乐
            case R.id.music_btn_last:
                if(LocalMusicUtils.list.size()<=0){
                    return;
                }
                //播放上一首
                if(currentPlaySongIndex-1<0){
                    currentPlaySongIndex=LocalMusicUtils.list.size()-1;
                }else {
                  currentPlaySongIndex =currentPlaySongIndex-1;
                }
                //播放上一首
                PlayMusicByIndex(currentPlaySongIndex);
                break;
            case R.id.music_btn_next:
                if(LocalMusicUtils.list.size()<=0){
                    return;
                }
                //接下来播放下一首
                if((currentPlaySongIndex+1)>=LocalMusicUtils.list.size()){
                    currentPlaySongIndex=0;
                }else {
                  currentPlaySongIndex +=1;
                }
                //播放下一首
                PlayMusicByIndex(currentPlaySongIndex);
                break;
            case R.id.music_playOrPause:
                PlayOrPause();
                break;
                default:break;
        }
    }

    /**
     * Gates convertArgbToRgb. While false, no colour frames are sent.
     */
    boolean isMusicRhy=true;

    /**
     *音乐界面的时候灯光才可以音乐节律
     * @param hidden true:隐藏
     *               false：显示，再进入这个界面时候的回调函数
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The page is paused only if it is playing when hidden. Showing it again re-enables colour
        // output but does not resume playback.
        if(isHidden()){
            if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
                PlayOrPause();
                isMusicRhy=false;
            }
        }else{
            isMusicRhy=true;
        }
    }

    /**
     * b音乐频率，实时转换AARRGGBB-》RRGGBB
     * @param argb
     */
    public void convertArgbToRgb(int argb){
        if(!isMusicRhy){
            return;
        }
        // Each channel keeps its 8 bits in a signed byte, so 0x80 is stored as -128.
        byte[] rgb = new byte[3];
        rgb[0] = (byte) ((argb & 0x00ff0000) >> 16);
        rgb[1] = (byte) ((argb & 0x0000ff00) >> 8);
        rgb[2] = (byte) ((argb & 0x000000ff));
        Log.e("R", "=" + rgb[0]);
        Log.e("G", "" + rgb[1]);
        Log.e("B", "" + rgb[2]);
        // A frame is sent only when all three channels are non-zero.
        if(rgb[0]==0||rgb[1]==0||rgb[2]==0){
            return;
        }
        //传递颜色数据
        float hsv[]=RgbToHsv.rgbToHsv(rgb[0],rgb[1],rgb[2]);
        int h= (int) (hsv[0]);
        // Saturation is scaled by 1000 before it is split into bytes. A saturation of 0.5 gives
        // 500.
        int s= (int) (hsv[1]*1000);
        //value表示当前亮度最暗，最亮mcu
        int v=0;
        // Hue, saturation and v are each sent as a quotient byte and a remainder byte of 255. For
        // h = 300 this gives 1 and 45, and for s = 500 it gives 1 and 245. v is always 0, so its
        // two bytes are 0. The frame is 10 bytes with three fixed leading bytes and one fixed
        // trailing byte.
        byte data[]={(byte) 0xbc,0x09,0x06,(byte)(h/255),(byte)(h%255),(byte) (s/255), (byte) (s%255), (byte) (v/255), (byte) (v%255),(byte) 0x55 };
        MyApplication.getInstance().write(data);
    }

    /**
     * Pauses only a playing player and switches the button to the play icon. It does nothing if
     * the song list is empty.
     */
    public void MyPause(){
        if(LocalMusicUtils.list.size()<=0){
            return;
        }
        if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
            playOrPause.setBackground(getResources().getDrawable(R.mipmap.ic_play));
        }
    }
    /**
     * 播放/暂停播放音乐
     */
    public void PlayOrPause(){
        if(LocalMusicUtils.list.size()<=0){
            return;
        }
        try {
            if(mMediaPlayer!=null){
                //正在播放就暂停
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.pause();
                    playOrPause.setBackground(getResources().getDrawable(R.mipmap.ic_play));
                }else {
                    // The first play starts song 0. Later plays restart the current song and then
                    // seek to where the seekbar was left.
                    if(isFirst){
                        isFirst=false;
                        //没有再播放并且是第一次，默认播放第一首
                        PlayMusicByIndex(0);
                    }else {
                        //重新播放刚才暂停的音乐
                        int progress = musicSeekbar.getProgress();
                        //先重新播放
                        PlayMusicByIndex(currentPlaySongIndex);
                        //再跳转到原来的位置
                        mMediaPlayer.seekTo(progress);
                        //重新获取播放进度
                        getProgress();
                    }
                }
            }
        }
        catch (Exception e){

        }
    }
    /*********************/
    //音乐监听
    boolean isFirst=true;
    TextView musicStartTime;
    TextView musicEndTime;
    TextView songName;
    TextView artist;
    TextView albumTitle;
    private MediaPlayer mMediaPlayer;
    /**
     * Shared by the buttons, the completion listener and PlayOrPause. Each of them wraps it within
     * 0..list.size()-1 before calling PlayMusicByIndex.
     */
    public int currentPlaySongIndex=0;//当前播放的歌曲位置
    public int currentMusicDuration=0;
    /**
     * Written on the timer thread and read by the Runnable it posts to the UI thread.
     */
    int currentProgress;

    /**
     *
     * @param tempindex: 播放音乐的位置
     *  1.listsize!=null,开始播放
     *  2.null不可以播放！
     */
    public void PlayMusicByIndex(final int tempindex){
        //如果有音乐就开始播放
        if(LocalMusicUtils.list.size()>0&&LocalMusicUtils.list!=null){
            //有歌才可以播放
            for(int i = 0; i< LocalMusicUtils.list.size(); i++){
                //先把每首歌的播放状态更新为未播放
                LocalMusicUtils.list.get(i).setPlaying(false);
            }
            // tempindex must be a valid list index. Callers wrap it before the call.
            LocalMusicUtils.list.get(tempindex).setPlaying(true);
            //更新正在播放的歌曲位置
            currentPlaySongIndex=tempindex;
            //根据index更新UI
            final Song song=  LocalMusicUtils.list.get(tempindex);
            Log.e("歌曲",":"+song.getName());
            Uri uri = Uri.parse(song.getPath());
            currentMusicDuration =song.getDuration();
            musicEndTime.setText(DurationUtils.getDurationString(song.getDuration()));
            //更新进度条
            musicSeekbar.setMax(currentMusicDuration);
            songName.setText(song.getName());
            artist.setText(song.getSinger());
            albumTitle.setText(song.getAlbum());

            playOrPause.setBackground(getResources().getDrawable(R.mipmap.ic_pause));
            if(mMediaPlayer==null){
                initView();
                Log.e("初始化","");
            }
            if(!mMediaPlayer.isPlaying()){
                mMediaPlayer.start();
            }
            try {
                // The player is reset only when it is playing. It then gets the song's Uri and is
                // prepared synchronously. An IOException is printed and the steps below still run.
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.reset();
                }
                mMediaPlayer.setDataSource(getContext(),uri);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //播放音乐
            if(mMediaPlayer != null) {
                // A player that has just been prepared is not playing, so this branch starts it.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                } else {
                    mMediaPlayer.start();
                }
            }
            //得到当前的播放时间
            getProgress();

        }
    }

    /**
     * 获取当前的播放进度
     */
    private void getProgress(){
        //只保留一个定时器
        stopTimer();
        //定时器
            timer = new Timer();
            // The first tick comes after 1 ms and then every 1000 ms. Ticks skip while the player
            // is paused. The seekbar is set on the timer thread, and the text is set on the UI
            // thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if(mMediaPlayer==null){
                            return;
                        }
                        if(!mMediaPlayer.isPlaying()){
                            return;
                        }

                        currentProgress = mMediaPlayer.getCurrentPosition();
                        Log.e("'播放进度'",currentProgress+"");
                        musicSeekbar.setProgress(currentProgress);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                musicStartTime.setText(DurationUtils.getDurationString(currentProgress));
                            }
                        });
                    } catch (Exception e) {}
                }
            }, 1, 1000);
        }

    //停止定时器
    public void stopTimer(){
        if (timer != null) {
            // The timer field is not cleared, and cancelling an already cancelled Timer has no
            // effect, so repeated calls are harmless.
            timer.cancel();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy:", "MediaPlayer,Visualizer");
        // The timer stops before the player is released, so no later tick reads the released
        // player.
        stopTimer();
        if (mMediaPlayer != null) {
            // Always call release() when you're done or else it'll hold a lot of resources
            mMediaPlayer.release();
        }

        if (visualizer != null) {
            visualizer.release();
        }
    }
    /*************************************/
}
