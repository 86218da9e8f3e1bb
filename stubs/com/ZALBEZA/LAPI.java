// Stand-in for the ZALBEZA fingerprint library (LAPI): GetImage reads the frame from the image named by
// -Dfinger.image as grey bytes; quality, finger presence and templates are simple measures of those bytes.
package com.ZALBEZA;

import com.fingerstub.FrameSource;

import java.util.HashSet;
import java.util.Set;

public class LAPI {
    private static final int STD_WIDTH = 256;
    private static final int STD_HEIGHT = 360;
    private static final int GRID = 16; // a template is GRID x GRID block means

    private final int mType;
    private final Set<Long> mOpen = new HashSet<>();
    private long mNextHandle = 1;
    private int mLastWidth;
    private int mLastHeight;

    public LAPI(int type) {
        mType = type;
    }

    public String GetVersion() {
        return "LAPI stand-in, device type " + mType;
    }

    public long OpenDevice(int index) {
        long handle = mNextHandle++;
        mOpen.add(handle);
        return handle;
    }

    public long OpenDevice(int vid, int pid, int index) {
        return OpenDevice(index);
    }

    public String GetRegisterID(long handle) {
        return mOpen.contains(handle) ? "LAPI" + handle : "";
    }

    public void CloseDevice(long handle) {
        mOpen.remove(handle);
    }

    /** 1 = a frame is in image; 0 = no readable image or it doesn't fit; -1 = handle not open. */
    public int GetImage(long handle, byte[] image) {
        if (!mOpen.contains(handle)) {
            return -1;
        }
        FrameSource frame = FrameSource.read();
        if (frame == null || frame.grey.length > image.length) {
            return 0;
        }
        System.arraycopy(frame.grey, 0, image, 0, frame.grey.length);
        mLastWidth = frame.width;
        mLastHeight = frame.height;
        return 1;
    }

    /** Share of dark (ridge) pixels, 0..100. */
    public int IsPressFinger(byte[] image) {
        return IsPressFinger(image, image.length, 1, 0);
    }

    /** Share of dark pixels, 0..100, or 0 when below level. */
    public int IsPressFinger(byte[] image, int width, int height, int level) {
        int n = Math.min(image.length, width * height), dark = 0;
        for (int i = 0; i < n; i++) {
            if ((image[i] & 0xFF) < 128) {
                dark++;
            }
        }
        int percent = n == 0 ? 0 : dark * 100 / n;
        return percent >= level ? percent : 0;
    }

    public int GetImageStdQuality(byte[] image) {
        return GetImageQuality(image, STD_WIDTH, STD_HEIGHT);
    }

    /** Contrast (standard deviation of grey) scaled to 0..100. */
    public int GetImageQuality(byte[] image, int width, int height) {
        int n = Math.min(image.length, width * height);
        if (n == 0) {
            return 0;
        }
        double sum = 0, sq = 0;
        for (int i = 0; i < n; i++) {
            int g = image[i] & 0xFF;
            sum += g;
            sq += g * g;
        }
        double mean = sum / n;
        return (int) Math.min(100, Math.sqrt(sq / n - mean * mean) * 100 / 128);
    }

    public int CreateStdTemplate(byte[] image, byte[] template) {
        return CreateTemplate(image, STD_WIDTH, STD_HEIGHT, template);
    }

    /** Template size, or 0 when the template buffer or the image is too small. */
    public int CreateTemplate(byte[] image, int width, int height, byte[] template) {
        if (template.length < GRID * GRID || width < GRID || height < GRID || image.length < width * height) {
            return 0;
        }
        for (int by = 0; by < GRID; by++) {
            for (int bx = 0; bx < GRID; bx++) {
                int sum = 0, n = 0;
                for (int y = by * height / GRID; y < (by + 1) * height / GRID; y++) {
                    for (int x = bx * width / GRID; x < (bx + 1) * width / GRID; x++, n++) {
                        sum += image[y * width + x] & 0xFF;
                    }
                }
                template[by * GRID + bx] = (byte) (sum / n);
            }
        }
        return GRID * GRID;
    }

    public float CompareStdTemplates(byte[] template1, byte[] template2) {
        return CompareTemplates(template1, template2);
    }

    /** Similarity 0..1 of two templates. */
    public float CompareTemplates(byte[] template1, byte[] template2) {
        int n = Math.min(GRID * GRID, Math.min(template1.length, template2.length));
        if (n == 0) {
            return 0f;
        }
        long diff = 0;
        for (int i = 0; i < n; i++) {
            diff += Math.abs((template1[i] & 0xFF) - (template2[i] & 0xFF));
        }
        return 1f - diff / (255f * n);
    }

    /** Width of the last frame GetImage delivered. */
    public int getFirstCode() {
        return mLastWidth;
    }

    /** Height of the last frame GetImage delivered. */
    public int getSecondCode() {
        return mLastHeight;
    }
}
