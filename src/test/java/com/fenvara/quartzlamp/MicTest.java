/*
 * Robolectric tests of the mic page. microphone() swaps the AudioRecord source for a steady tone
 * whose amplitude can change while VoiceDBModule's thread reads it. reads counts buffers, so
 * recording() can tell whether that thread is still pulling audio. Frames come from another thread
 * and reach the Lamp later, so awaitFrame polls for them.
 */
package com.fenvara.quartzlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.utils.VoiceDBModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The mic page and the phone microphone's loudness. */
@RunWith(RobolectricTestRunner.class)
public class MicTest {
    private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp");
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Volatile because the record thread reads it while the test thread changes it.
     */
    private volatile short amplitude = 1000;

    /** The phone's microphone hears a tone of the given amplitude, a buffer each 10 ms. */
    private void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The pause keeps the record thread from spinning and gives about ten reads in
                    // recording()'s 100 ms window. An interrupt returns 0, which VoiceDBModule
                    // skips.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, amplitude);
                reads.incrementAndGet();
                return size;
            }
        });
    }

    /** Waits for the lamp to receive the frame. */
    private void awaitFrame(String frame) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, because the frame is computed on the
        // record thread and posted to the main looper, which last() idles.
        for (int i = 0; i < 200 && !frame.equals(lamp.last()); i++) {
            Thread.sleep(10);
        }
        assertEquals(frame, lamp.last());
    }

    private boolean recording() throws InterruptedException {
        int before = reads.get();
        Thread.sleep(100);
        // Any buffer read during the sleep means the microphone thread is still running.
        return reads.get() != before;
    }

    @After
    public void stopMicrophone() {
        // VoiceDBModule is a static singleton, so its thread must be stopped or it would keep
        // recording into later tests.
        VoiceDBModule.getInstance().closeVoiceDB();
    }

    @Test
    public void phoneMicLoudnessReachesTheLampUntilStopped() throws Exception {
        microphone();
        MainActivity activity = lamp.start();
        activity.findViewById(R.id.btn_mic).performClick();
        // 600 splits as 2 × 255 + 90, hence the 02 5a pair in the awaited frame.
        Lamp.idle();
        // 1000 is 60 dB: the value pair carries 600.
        awaitFrame("bc 09 06 00 00 00 00 02 5a 55");
        // Silence gives a mean power of 0, whose log10 is negative infinity, so the value pair
        // drops to 0.
        amplitude = 0;
        awaitFrame("bc 09 06 00 00 00 00 00 00 55");

        ImageView onOff = activity.findViewById(R.id.mic_on_off);
        onOff.performClick();
        assertTrue(!recording());
        // Once stopped, the button shows the icon for turning the mic back on.
        assertEquals(R.drawable.ic_mic_on, shadowOf(onOff.getDrawable()).getCreatedFromResId());
        onOff.performClick();
        assertTrue(recording());

        ((RadioButton) activity.findViewById(R.id.rb_mic_device)).setChecked(true);
        // Checking the lamp's own microphone stops phone recording and shows the lamp's mic-mode
        // choices.
        assertTrue(!recording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rg_mic_mode).getVisibility());
        Lamp.idle();

        ModeTest.release(activity.findViewById(R.id.mic_seekbar), 70);
        // 0x46 is 70, the seekbar progress sent as one byte.
        assertEquals("bc 12 01 46 55", lamp.last());
        assertEquals(70, MyApplication.micSeekbarValue);
    }

    @Test
    public void withoutRecordAudioNothingRecordsUntilItIsGranted() throws Exception {
        microphone();
        MainActivity activity = lamp.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Revoked after start() granted everything, so the page opens without microphone access.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.btn_mic).performClick();
        Lamp.idle();
        assertTrue(!recording());

        // Android shows one request at a time, so one request holds all that is missing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO is granted in the reply, and that is enough for recording to begin
        // while storage stays denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(recording());
    }
}
