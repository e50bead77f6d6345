package com.bridavel;

/**
 * The terminal colour schemes, indexed by the `terminal:theme` value. Each scheme is 260 colours:
 * 0-255 the palette (0-7 the scheme's own colours, shown as its swatches), 256 foreground,
 * 257 background, 258 cursor foreground, 259 cursor background.
 */
public class ColorSchemes {

    /** {foreground, background, colours 0-7} of each scheme. */
    public static final int[][] SCHEMES = {
            // 0 Black on white
            { 0xff000000, 0xffffffff, 0xff000000, 0xffcd0000, 0xff00a000, 0xffa0a000, 0xff0000ee, 0xffcd00cd, 0xff00a0a0, 0xff7f7f7f },
            // 1 White on black
            { 0xffe5e5e5, 0xff000000, 0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff5c5cff, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5 },
            // 2 Dark grey
            { 0xfff8f8f2, 0xff272822, 0xff272822, 0xfff92672, 0xffa6e22e, 0xfff4bf75, 0xff66d9ef, 0xffae81ff, 0xffa1efe4, 0xfff8f8f2 },
            // 3 Solarized dark
            { 0xff839496, 0xff002b36, 0xff073642, 0xffdc322f, 0xff859900, 0xffb58900, 0xff268bd2, 0xffd33682, 0xff2aa198, 0xffeee8d5 },
            // 4 Solarized light
            { 0xff657b83, 0xfffdf6e3, 0xff073642, 0xffdc322f, 0xff859900, 0xffb58900, 0xff268bd2, 0xffd33682, 0xff2aa198, 0xffeee8d5 },
            // 5 Green on black
            { 0xff33ff33, 0xff000000, 0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff5c5cff, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5 },
            // 6 Amber on black
            { 0xffffb000, 0xff000000, 0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff5c5cff, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5 },
    };

    /** The 260 colours of scheme `id`; an unknown id gives scheme 0. */
    public static int[] getColors(int id) {
        int[] scheme = SCHEMES[(id >= 0 && id < SCHEMES.length) ? id : 0];
        int[] colors = new int[260];

        for (int i = 0; i < 8; i++)
            colors[i] = scheme[2 + i];

        int[] bright = { 0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff };
        for (int i = 0; i < 8; i++)
            colors[8 + i] = 0xff000000 | bright[i];

        int[] steps = { 0, 95, 135, 175, 215, 255 };
        for (int i = 0; i < 216; i++)
            colors[16 + i] = 0xff000000 | (steps[i / 36] << 16) | (steps[(i / 6) % 6] << 8) | steps[i % 6];

        for (int i = 0; i < 24; i++) {
            int v = 8 + i * 10;
            colors[232 + i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }

        colors[256] = scheme[0];
        colors[257] = scheme[1];
        colors[258] = scheme[1];
        colors[259] = scheme[0];
        return colors;
    }
}
