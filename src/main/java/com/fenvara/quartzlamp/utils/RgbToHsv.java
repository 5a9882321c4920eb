package com.fenvara.quartzlamp.utils;

public class RgbToHsv {
    /**
     * Each byte is read as 0..255, so a channel above 127 may come in as a negative byte.
     *
     * @return hue 0-360, saturation 0-1 and value 0-1
     */
    public static float[] rgbToHsv(byte r, byte g, byte b) {
        int red = r & 0xff, green = g & 0xff, blue = b & 0xff;
        int max = Math.max(red, Math.max(green, blue));
        int min = Math.min(red, Math.min(green, blue));
        float delta = max - min;
        float hue = 0;
        if (delta > 0) {
            if (max == red) {
                hue = 60 * ((green - blue) / delta);
            } else if (max == green) {
                hue = 60 * ((blue - red) / delta + 2);
            } else {
                hue = 60 * ((red - green) / delta + 4);
            }
            if (hue < 0) {
                hue += 360;
            }
        }
        float saturation = max == 0 ? 0 : delta / max;
        return new float[]{hue, saturation, max / 255f};
    }
}
