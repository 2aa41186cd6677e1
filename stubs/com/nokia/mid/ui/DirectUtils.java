// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2 Graphics
// so that 12-bit 444 and 16-bit 4444 short pixels are drawn through drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? c >> 12 : 15;
                        int rgb = ((c >> 8) & 15) << 16 | ((c >> 4) & 15) << 8 | (c & 15);
                        argb[row * width + (flip ? width - 1 - col : col)] = (alpha << 24 | rgb) * 17;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
