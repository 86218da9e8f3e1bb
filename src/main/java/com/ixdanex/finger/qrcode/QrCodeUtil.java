/*
 * Encodes text with ZXing and copies the module matrix, pixel by pixel, into an opaque ARGB_8888
 * bitmap of the requested size.
 */
package com.ixdanex.finger.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {

    /**
     * 把文本编码为二维码图片，黑色模块，白色底
     */
    public static Bitmap createQrCode(String content, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // A one-module quiet zone instead of ZXing's wider default, so more of the bitmap goes to
        // the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major indexing: in a 200-wide bitmap, pixel (3, 2) lands at 2 * 200 + 3 =
                // 403.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
