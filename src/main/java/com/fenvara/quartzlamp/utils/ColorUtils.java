package com.fenvara.quartzlamp.utils;

public class ColorUtils {
    /**
     * The RGB values of the 140 named web colours, in alphabetical order of their names.
     */
    public static final int[] COLOR_LIST_140 = {
            0xF0F8FF, 0xFAEBD7, 0x00FFFF, 0x7FFFD4, // AliceBlue, AntiqueWhite, Aqua, Aquamarine
            0xF0FFFF, 0xF5F5DC, 0xFFE4C4, 0x000000, // Azure, Beige, Bisque, Black
            0xFFEBCD, 0x0000FF, 0x8A2BE2, 0xA52A2A, // BlanchedAlmond, Blue, BlueViolet, Brown
            0xDEB887, 0x5F9EA0, 0x7FFF00, 0xD2691E, // BurlyWood, CadetBlue, Chartreuse, Chocolate
            0xFF7F50, 0x6495ED, 0xFFF8DC, 0xDC143C, // Coral, CornflowerBlue, Cornsilk, Crimson
            0x00FFFF, 0x00008B, 0x008B8B, 0xB8860B, // Cyan, DarkBlue, DarkCyan, DarkGoldenRod
            0xA9A9A9, 0x006400, 0xBDB76B, 0x8B008B, // DarkGray, DarkGreen, DarkKhaki, DarkMagenta
            0x556B2F, 0xFF8C00, 0x9932CC, 0x8B0000, // DarkOliveGreen, DarkOrange, DarkOrchid, DarkRed
            0xE9967A, 0x8FBC8F, 0x483D8B, 0x2F4F4F, // DarkSalmon, DarkSeaGreen, DarkSlateBlue, DarkSlateGray
            0x00CED1, 0x9400D3, 0xFF1493, 0x00BFFF, // DarkTurquoise, DarkViolet, DeepPink, DeepSkyBlue
            0x696969, 0x1E90FF, 0xB22222, 0xFFFAF0, // DimGray, DodgerBlue, FireBrick, FloralWhite
            0x228B22, 0xFF00FF, 0xDCDCDC, 0xF8F8FF, // ForestGreen, Fuchsia, Gainsboro, GhostWhite
            0xFFD700, 0xDAA520, 0x808080, 0x008000, // Gold, GoldenRod, Gray, Green
            0xADFF2F, 0xF0FFF0, 0xFF69B4, 0xCD5C5C, // GreenYellow, HoneyDew, HotPink, IndianRed
            0x4B0082, 0xFFFFF0, 0xF0E68C, 0xE6E6FA, // Indigo, Ivory, Khaki, Lavender
            0xFFF0F5, 0x7CFC00, 0xFFFACD, 0xADD8E6, // LavenderBlush, LawnGreen, LemonChiffon, LightBlue
            0xF08080, 0xE0FFFF, 0xFAFAD2, 0xD3D3D3, // LightCoral, LightCyan, LightGoldenRodYellow, LightGray
            0x90EE90, 0xFFB6C1, 0xFFA07A, 0x20B2AA, // LightGreen, LightPink, LightSalmon, LightSeaGreen
            0x87CEFA, 0x778899, 0xB0C4DE, 0xFFFFE0, // LightSkyBlue, LightSlateGray, LightSteelBlue, LightYellow
            0x00FF00, 0x32CD32, 0xFAF0E6, 0xFF00FF, // Lime, LimeGreen, Linen, Magenta
            0x800000, 0x66CDAA, 0x0000CD, 0xBA55D3, // Maroon, MediumAquaMarine, MediumBlue, MediumOrchid
            0x9370DB, 0x3CB371, 0x7B68EE, 0x00FA9A, // MediumPurple, MediumSeaGreen, MediumSlateBlue, MediumSpringGreen
            0x48D1CC, 0xC71585, 0x191970, 0xF5FFFA, // MediumTurquoise, MediumVioletRed, MidnightBlue, MintCream
            0xFFE4E1, 0xFFE4B5, 0xFFDEAD, 0x000080, // MistyRose, Moccasin, NavajoWhite, Navy
            0xFDF5E6, 0x808000, 0x6B8E23, 0xFFA500, // OldLace, Olive, OliveDrab, Orange
            0xFF4500, 0xDA70D6, 0xEEE8AA, 0x98FB98, // OrangeRed, Orchid, PaleGoldenRod, PaleGreen
            0xAFEEEE, 0xDB7093, 0xFFEFD5, 0xFFDAB9, // PaleTurquoise, PaleVioletRed, PapayaWhip, PeachPuff
            0xCD853F, 0xFFC0CB, 0xDDA0DD, 0xB0E0E6, // Peru, Pink, Plum, PowderBlue
            0x800080, 0xFF0000, 0xBC8F8F, 0x4169E1, // Purple, Red, RosyBrown, RoyalBlue
            0x8B4513, 0xFA8072, 0xF4A460, 0x2E8B57, // SaddleBrown, Salmon, SandyBrown, SeaGreen
            0xFFF5EE, 0xA0522D, 0xC0C0C0, 0x87CEEB, // SeaShell, Sienna, Silver, SkyBlue
            0x6A5ACD, 0x708090, 0xFFFAFA, 0x00FF7F, // SlateBlue, SlateGray, Snow, SpringGreen
            0x4682B4, 0xD2B48C, 0x008080, 0xD8BFD8, // SteelBlue, Tan, Teal, Thistle
            0xFF6347, 0x40E0D0, 0xEE82EE, 0xF5DEB3, // Tomato, Turquoise, Violet, Wheat
            0xFFFFFF, 0xF5F5F5, 0xFFFF00, 0x9ACD32, // White, WhiteSmoke, Yellow, YellowGreen
    };

    /**
     * Packs alpha (0..1, scaled to 0..255) with the red, green and blue channels into one int.
     */
    public static int argb(float alpha, int red, int green, int blue) {
        return ((int) (alpha * 255.0f + 0.5f) << 24) | (red << 16) | (green << 8) | blue;
    }
}
