/*
 * Robolectric tests of the mode page. They drive its tab row, wheel and seekbars the way a user
 * would, then check the frames the Lamp receives and the values stored on MyApplication. The
 * frames carry the mode number as 17 × tab index + wheel position + 1.
 */
package com.fenvara.quartzlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvara.quartzlamp.application.MyApplication;
import com.google.android.material.tabs.TabLayout;
import com.itheima.wheelpicker.WheelPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The mode page. */
@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp");
    private final MyApplication app = MyApplication.getInstance();

    /** The user turns the wheel to a position, as NumberPicker does when it is scrolled. */
    static void turn(WheelPicker wheel, int position) {
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ClassParameter.from(int.class, position), ClassParameter.from(boolean.class, true));
    }

    /** The user drags the bar to a progress and lets go. */
    static void release(SeekBar bar, int progress) {
        // Start and stop tracking wrap setProgress, so a page that sends only when the finger
        // lifts sees one full drag.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void modePageSendsTheChosenModeSpeedAndSensitivity() {
        MainActivity activity = lamp.start();
        activity.findViewById(R.id.btn_mode).performClick();
        // Opening the page sends mode 1: tab 0, wheel position 0.
        assertEquals("bc 06 02 00 01 55", lamp.last());
        TabLayout tabs = activity.findViewById(R.id.tab_mode);
        WheelPicker wheel = activity.findViewById(R.id.wp_mode);
        assertEquals(9, tabs.getTabCount());
        assertEquals(17, wheel.getDisplayedValues().length);
        assertEquals(activity.getString(R.string.cmode1), wheel.getDisplayedValues()[0]);

        tabs.getTabAt(2).select();
        turn(wheel, 4);
        // Tab 2, position 4: 17 × 2 + 4 + 1 = 39, which is 0x27.
        assertEquals("bc 06 02 00 27 55", lamp.last());
        assertEquals(activity.getString(R.string.cmode39), wheel.getDisplayedValues()[4]);

        release(activity.findViewById(R.id.sen_seekbar), 80);
        // 0x50 is 80, the sensitivity sent as one byte.
        assertEquals("bc 10 01 50 55", lamp.last());
        assertEquals(80, app.sensitivity);
        release(activity.findViewById(R.id.speed_seekbar), 30);
        assertEquals(30, app.speed);
        assertEquals(activity.getString(R.string.speed) + ":30",
                ((TextView) activity.findViewById(R.id.speed_text)).getText().toString());
    }

    @Test
    public void eachTabStartsSeventeenModesOnAndOnlyTheNinthIsFullLight() {
        MainActivity activity = lamp.start();
        activity.findViewById(R.id.btn_mode).performClick();
        Lamp.idle();
        TabLayout tabs = activity.findViewById(R.id.tab_mode);
        // The wheel stays at 16 across tab changes, so each tab sends 17 × tab + 17.
        turn(activity.findViewById(R.id.wp_mode), 16);
        // Tab 0 comes last because it is already selected at start, and selecting it first would
        // be a reselect rather than a change. Tab 8, for example, sends 153, which is 0x99.
        for (int tab : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 0}) {
            tabs.getTabAt(tab).select();
            assertEquals(String.format("bc 06 02 00 %02x 55", 17 * tab + 17), lamp.last());
            assertEquals(tab == 8, app.isInQuandengMode);
        }
        assertFalse(app.isInQuandengMode);
        // At least one frame per selected tab, nine in all.
        assertTrue(lamp.written.size() >= 9);
    }
}
