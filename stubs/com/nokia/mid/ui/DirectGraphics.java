/*
 * Stand-in for Nokia's UI API, which no package registry serves. It does the drawing on the MIDP
 * 2.0 Graphics it wraps: flipped images, 4444 ARGB pixels, and polygons in a colour with alpha.
 * Manipulation 0x2000 flips horizontally and 0x4000 vertically.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & 0x6000) == 0x6000) {
            transform = Sprite.TRANS_ROT180;
        } else if ((manipulation & 0x2000) != 0) {
            transform = Sprite.TRANS_MIRROR;
        } else if ((manipulation & 0x4000) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Format 4444 only: 4 bits each of alpha, red, green and blue, so 0 is transparent.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = ((p >> 12) & 0xf) * 0x11000000 | ((p >> 8) & 0xf) * 0x110000
                        | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                if (!transparency) {
                    argb |= 0xff000000;
                }
                rgb[row * width + ((manipulation & 0x2000) != 0 ? width - 1 - col : col)] = argb;
            }
        }
        blend(rgb, x, y, width, height);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        paintPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argb, true);
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        paintPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argb, false);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        paintPolygon(new int[]{x1, x2, x3}, 0, new int[]{y1, y2, y3}, 0, 3, argb, true);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        paintPolygon(new int[]{x1, x2, x3}, 0, new int[]{y1, y2, y3}, 0, 3, argb, false);
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
    }

    /**
     * Paints the polygon into an ARGB buffer over the part of its bounds inside the clip, then
     * blends that buffer onto the Graphics. A fill covers each row between pairs of edge
     * crossings; an outline steps along each edge.
     */
    private void paintPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb, boolean fill) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            left = Math.min(left, xs[xOffset + i]);
            right = Math.max(right, xs[xOffset + i] + 1);
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i] + 1);
        }
        left = Math.max(left, g.getClipX());
        top = Math.max(top, g.getClipY());
        right = Math.min(right, g.getClipX() + g.getClipWidth());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        for (int i = 0; i < n; i++) {
            int xa = xs[xOffset + i], ya = ys[yOffset + i];
            int xb = xs[xOffset + (i + 1) % n], yb = ys[yOffset + (i + 1) % n];
            if (fill) {
                for (int y = Math.max(top, Math.min(ya, yb)); y < Math.min(bottom, Math.max(ya, yb)); y++) {
                    // Each crossing toggles the pixels to its right, so pairs of crossings leave
                    // the inside filled.
                    int cross = xa + (y - ya) * (xb - xa) / (yb - ya);
                    for (int x = Math.max(left, cross); x < right; x++) {
                        rgb[(y - top) * w + x - left] ^= argb;
                    }
                }
            } else {
                int steps = Math.max(Math.abs(xb - xa), Math.abs(yb - ya));
                for (int s = 0; s <= steps; s++) {
                    int x = steps == 0 ? xa : xa + (xb - xa) * s / steps;
                    int y = steps == 0 ? ya : ya + (yb - ya) * s / steps;
                    if (x >= left && x < right && y >= top && y < bottom) {
                        rgb[(y - top) * w + x - left] = argb;
                    }
                }
            }
        }
        blend(rgb, left, top, w, bottom - top);
    }

    /**
     * Through an image rather than drawRGB, so that the translation, the clip and the alpha of
     * the Graphics apply.
     */
    private void blend(int[] rgb, int x, int y, int width, int height) {
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
