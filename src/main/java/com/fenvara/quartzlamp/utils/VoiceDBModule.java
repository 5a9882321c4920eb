package com.fenvara.quartzlamp.utils;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvara.quartzlamp.application.MyApplication;

/**
 * Turns the phone microphone's loudness into colour frames for the lamps. Each buffer's mean
 * power in dB, worked out as the music page does, is sent in the music page's frame.
 */
public class VoiceDBModule {
    private static final int SAMPLE_RATE = 8000;
    // The lamp takes about ten frames a second, so each buffer holds a tenth of a second.
    private static final int BUFFER_SAMPLES = SAMPLE_RATE / 10;
    private static VoiceDBModule instance;

    public boolean isRGB;
    private volatile boolean isRecording;
    private Thread recordThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized VoiceDBModule getInstance() {
        if (instance == null) {
            instance = new VoiceDBModule();
        }
        return instance;
    }

    /**
     * Starts reading the microphone on its own thread; does nothing if it is already reading.
     */
    public synchronized void openVoiceDB() {
        if (isRecording) {
            return;
        }
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), BUFFER_SAMPLES * 2);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("VoiceDBModule", "microphone not available");
            audioRecord.release();
            return;
        }
        isRecording = true;
        audioRecord.startRecording();
        recordThread = new Thread(() -> {
            short[] buffer = new short[BUFFER_SAMPLES];
            while (isRecording) {
                int read = audioRecord.read(buffer, 0, BUFFER_SAMPLES);
                if (read <= 0) {
                    continue;
                }
                long v = 0;
                for (int i = 0; i < read; i++) {
                    v += (long) buffer[i] * buffer[i];
                }
                byte[] frame = getColorFrame(10 * Math.log10(v / (double) read));
                mainHandler.post(() -> MyApplication.getInstance().write(frame));
            }
            audioRecord.stop();
            audioRecord.release();
        });
        recordThread.start();
    }

    /**
     * Stops reading and releases the microphone.
     */
    public synchronized void closeVoiceDB() {
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The music page's colour frame for a loudness in dB: the value pair carries the loudness
     * times 10, from 0 (at or below 0 dB) to 1000. Hue and saturation are 0 unless isRGB, when
     * they come from the web colour at loudness % 140.
     */
    byte[] getColorFrame(double volume) {
        int db = volume > 0 ? (int) volume : 0;
        int v = volume > 0 ? (int) Math.min(volume * 10, 1000) : 0;
        int h = 0, s = 0;
        if (isRGB) {
            int color = ColorUtils.COLOR_LIST_140[db % 140];
            float[] hsv = RgbToHsv.rgbToHsv((byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
            h = (int) hsv[0];
            s = (int) (hsv[1] * 1000);
        }
        return new byte[]{(byte) 0xbc, 0x09, 0x06, (byte) (h / 255), (byte) (h % 255),
                (byte) (s / 255), (byte) (s % 255), (byte) (v / 255), (byte) (v % 255), (byte) 0x55};
    }
}
