/*
 * Pins down three helpers with worked values. RgbToHsv must read bytes as 0 to 255 and bring
 * negative hues into 0 to 360. DurationUtils writes milliseconds as mm:ss and drops any part of a
 * second. VoiceDBModule puts ten times the decibels, rounded, into bytes 7 and 8 (50.56 gives
 * 0x01fa = 506), and negative input gives zero.
 */
package com.fenvara.quartzlamp.utils;

import static com.fenvara.quartzlamp.Lamp.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the music and mic pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void rgbToHsvReadsBytesAsUnsignedAndWrapsHue() {
        assertArrayEquals(new float[]{16.11f, 0.686f, 1f}, RgbToHsv.rgbToHsv((byte) 0xff, (byte) 0x7f, (byte) 0x50), 0.01f);
        // Red 255 is the maximum and green the minimum, so hue = 60 × (0 − 128) / 255 = −30.12,
        // which wraps to 329.88.
        assertArrayEquals(new float[]{329.88f, 1f, 1f}, RgbToHsv.rgbToHsv((byte) 0xff, (byte) 0, (byte) 0x80), 0.01f);
        assertArrayEquals(new float[]{120f, 1f, 0.5f}, RgbToHsv.rgbToHsv((byte) 0, (byte) 0x80, (byte) 0), 0.01f);
        assertArrayEquals(new float[]{0f, 0f, 0f}, RgbToHsv.rgbToHsv((byte) 0, (byte) 0, (byte) 0), 0.01f);
    }

    @Test
    public void durationsShowAsMinutesAndSeconds() {
        assertEquals("00:00", DurationUtils.getDurationString(999));
        assertEquals("01:05", DurationUtils.getDurationString(65000));
        assertEquals("59:59", DurationUtils.getDurationString(3599999));
    }

    @Test
    public void loudnessFramesCarryTenTimesTheDecibelsUpToAThousand() {
        VoiceDBModule module = new VoiceDBModule();
        assertEquals("bc 09 06 00 00 00 00 00 00 55", hex(module.getColorFrame(Double.NEGATIVE_INFINITY)));
        assertEquals("bc 09 06 00 00 00 00 00 00 55", hex(module.getColorFrame(-3)));
        assertEquals("bc 09 06 00 00 00 00 01 fa 55", hex(module.getColorFrame(50.56)));
        assertEquals("bc 09 06 00 00 00 00 03 eb 55", hex(module.getColorFrame(120)));
        module.isRGB = true;
        // 16 dB picks coral, 0xFF7F50: hue 16, saturation 686.
        assertEquals("bc 09 06 00 10 02 b0 00 a0 55", hex(module.getColorFrame(16)));
    }
}
