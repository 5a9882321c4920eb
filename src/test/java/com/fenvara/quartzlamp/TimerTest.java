/*
 * Checks the timer page against the nine-byte frames it writes to the lamp. On opening, the page
 * sends a clock frame and shows the stored on-timer in 12-hour form, with a PM switch and day
 * buttons. Each later edit sends a full timer frame. openTimer must run first, because it sets the
 * activity that choose and days read; choose returns the newest frame written.
 */
package com.fenvara.quartzlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.itheima.wheelpicker.WheelPicker;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

/** The timer page. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Bits 0 to 6 of the week byte map onto these buttons in order: 0x85 selects the first and
     * third, giving "1010000".
     */
    private static final int[] OPEN_DAYS = {R.id.button_11, R.id.button_12, R.id.button_13, R.id.button_14,
            R.id.button_15, R.id.button_16, R.id.button_17};
    private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp");
    private MainActivity activity;

    /** Opens the page on a lamp whose characteristic holds the stored on-timer. */
    private void openTimer(int hour, int minute, int week) {
        activity = lamp.start();
        // Byte 3 holds the hour in 24-hour form and byte 7 the week byte; written is cleared so
        // that index 0 below is the page's first frame.
        lamp.characteristic.setValue(new byte[]{0x7e, 0x08, (byte) 0x82, (byte) hour, (byte) minute, 0, 0, (byte) week, (byte) 0xef});
        lamp.written.clear();
        activity.findViewById(R.id.btn_timer).performClick();
        Lamp.idle();
    }

    /** Chooses a time in the bottom dialog and presses one of its buttons. */
    private String choose(int timeText, int hour, int minute, int button) {
        activity.findViewById(timeText).performClick();
        // Hour positions start at 1, so hour 7 is position 6, while minute positions equal the
        // minute.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelPicker) dialog.findViewById(R.id.wheel_picker_hour)).setSelectedItemPosition(hour - 1);
        ((WheelPicker) dialog.findViewById(R.id.wheel_picker_minute)).setSelectedItemPosition(minute);
        dialog.findViewById(button).performClick();
        return lamp.last();
    }

    private String days(int[] ids) {
        StringBuilder selected = new StringBuilder();
        for (int id : ids) {
            selected.append(activity.findViewById(id).isSelected() ? '1' : '0');
        }
        return selected.toString();
    }

    @Test
    public void timerPageShowsTheStoredTimerAndSendsEachChange() {
        openTimer(19, 30, 0x85);
        LocalDateTime now = LocalDateTime.now();
        String clock = lamp.written.get(0);
        // Only the hour and the ISO day of week (Monday 1) are compared, since the bytes between
        // them can change before now() is read.
        assertEquals(String.format("7e 08 83 %02x", now.getHour()), clock.substring(0, 11));
        assertEquals(String.format("%02x 00 ef", now.getDayOfWeek().getValue()), clock.substring(18));

        // 19:30 is shown as 07:30 with sb_time_on checked.
        assertEquals("07:30", ((TextView) activity.findViewById(R.id.time_text_open)).getText().toString());
        assertTrue(((SwitchButton) activity.findViewById(R.id.sb_time_on)).isChecked());
        assertEquals("1010000", days(OPEN_DAYS));

        // PM stays on, so 7:05 is sent as hour 0x13 = 19 with week byte 0x85 unchanged.
        assertEquals("7e 08 82 13 05 00 00 85 ef", choose(R.id.time_text_open, 7, 5, R.id.bt_time_positive));
        assertEquals("07:05", ((TextView) activity.findViewById(R.id.time_text_open)).getText().toString());
        int frames = lamp.written.size();
        // The negative button cancels, so no frame is written.
        choose(R.id.time_text_close, 9, 0, R.id.bt_time_negtive);
        assertEquals(frames, lamp.written.size());

        // button_22 sets bit 1 of the week byte, taking 0x85 to 0x87, and byte 6 of the frame
        // becomes 01.
        activity.findViewById(R.id.button_22).performClick();
        assertTrue(activity.findViewById(R.id.button_22).isSelected());
        assertEquals("7e 08 82 13 1e 00 01 87 ef", lamp.last());
        // Close 12 with its PM switch on is noon, 0x0c; turning sb_time_off off makes it midnight,
        // 0x00.
        assertEquals("7e 08 82 0c 00 00 01 87 ef", choose(R.id.time_text_close, 12, 0, R.id.bt_time_positive));
        ((SwitchButton) activity.findViewById(R.id.sb_time_off)).setChecked(false);
        assertEquals("7e 08 82 00 00 00 01 87 ef", lamp.last());
    }

    @Test
    public void amPmTwelveAndTheMasterSwitchFollowTheFrameRules() {
        openTimer(8, 15, 0x81);
        assertEquals("1000000", days(OPEN_DAYS));
        // 8:15 with the PM switch off is sent as 0x08; checking sb_time_on adds 12, giving 0x14 =
        // 20.
        assertEquals("7e 08 82 08 0f 00 00 81 ef", choose(R.id.time_text_open, 8, 15, R.id.bt_time_positive));
        ((SwitchButton) activity.findViewById(R.id.sb_time_on)).setChecked(true);
        assertEquals("7e 08 82 14 0f 00 00 81 ef", lamp.last());
        // 12 PM is noon and 12 AM midnight.
        assertEquals("7e 08 82 0c 00 00 00 81 ef", choose(R.id.time_text_open, 12, 0, R.id.bt_time_positive));
        ((SwitchButton) activity.findViewById(R.id.sb_time_on)).setChecked(false);
        assertEquals("7e 08 82 00 00 00 00 81 ef", lamp.last());

        // After two clicks, the frame before the last carries 0x01, which is 0x81 with bit 7
        // cleared.
        activity.findViewById(R.id.btn_onoff).performClick();
        activity.findViewById(R.id.btn_onoff).performClick();
        lamp.last();
        assertEquals("7e 08 82 00 00 00 00 01 ef", lamp.written.get(lamp.written.size() - 2));
    }

    @Test
    public void noonFromTheLampShowsAsTwelvePm() {
        // A stored hour of 12 reads back as 12:00 with the PM switch on.
        openTimer(12, 0, 0x80);
        assertEquals("12:00", ((TextView) activity.findViewById(R.id.time_text_open)).getText().toString());
        assertTrue(((SwitchButton) activity.findViewById(R.id.sb_time_on)).isChecked());
    }
}
