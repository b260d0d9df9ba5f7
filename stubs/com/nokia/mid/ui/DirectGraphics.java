// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics: drawPixels for 16-bit ARGB 4444 pixels,
// with transparency and the flip and rotate manipulations, drawn through Graphics.drawRGB
// inside the clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Nokia's class takes other formats too; this stub throws.
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // A 180 degree turn is both flips at once.
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        // Nokia's ROTATE_90 and ROTATE_270 turn the image; here they are ignored.
        if ((manipulation & 0x1FFF) == ROTATE_180) {
            flipX = !flipX;
            flipY = !flipY;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int alpha = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                int rgb = ((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                int tx = flipX ? width - 1 - col : col;
                int ty = flipY ? height - 1 - row : row;
                argb[ty * width + tx] = alpha << 24 | rgb;
            }
        }
        // Only the part inside the clip is drawn, as on the phone; the host's drawRGB replaces
        // pixels instead of blending them, so transparent pixels are left out run by run.
        int left = Math.max(x, graphics.getClipX()), top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        for (int row = top; row < bottom; row++) {
            int start = (row - y) * width - x;
            for (int col = left; col < right;) {
                if (argb[start + col] >>> 24 == 0) {
                    col++;
                    continue;
                }
                int end = col;
                while (end < right && argb[start + end] >>> 24 != 0) end++;
                graphics.drawRGB(argb, start + col, width, col, row, end - col, 1, false);
                col = end;
            }
        }
    }
}
