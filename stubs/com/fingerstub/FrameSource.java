// Shared by the fingerprint-device stand-ins in stubs/ (ZKTeco, GreenBit, ZAZ, LAPI): a "sensor frame" is the
// picture named by the system property finger.image (absolute path of a PNG/JPEG), as 8-bit grey bytes.
package com.fingerstub;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class FrameSource {
    public final byte[] grey; // one byte per pixel, row-major
    public final int width;
    public final int height;

    private FrameSource(byte[] grey, int width, int height) {
        this.grey = grey;
        this.width = width;
        this.height = height;
    }

    /** The current frame, or null when finger.image is unset or the file can't be read as an image. */
    public static FrameSource read() {
        String path = System.getProperty("finger.image");
        if (path == null) {
            return null;
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
        if (img == null) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        byte[] grey = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                grey[y * w + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000);
            }
        }
        return new FrameSource(grey, w, h);
    }

    /** Grey bytes as an opaque ARGB_8888 bitmap; null when they don't fill width x height. */
    public static Bitmap toBitmap(byte[] grey, int width, int height) {
        if (grey == null || width <= 0 || height <= 0 || grey.length < width * height) {
            return null;
        }
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int g = grey[i] & 0xFF;
            colors[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
