// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2 Graphics
// so that 12-bit 444 and 16-bit 4444 short pixels are drawn through drawRGB, within its clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (left >= right || top >= bottom) {
                    return;
                }
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int[] argb = new int[(right - left) * (bottom - top)];
                int i = 0;
                for (int row = top - y; row < bottom - y; row++) {
                    for (int col = left - x; col < right - x; col++) {
                        int c = pixels[offset + row * scanlength + (flip ? width - 1 - col : col)] & 0xFFFF;
                        int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? c >> 12 : 15;
                        // Each 4-bit channel n becomes the 8-bit n * 17 (0xF gives 0xFF).
                        argb[i++] = (alpha << 24 | (c >> 8 & 15) << 16 | (c >> 4 & 15) << 8 | (c & 15)) * 17;
                    }
                }
                g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, transparency);
            }
        };
    }
}
