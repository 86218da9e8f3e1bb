/*
 * Scales each new image to a fixed target size before the switcher shows it; while no positive
 * target is set, images pass through unscaled.
 */
package com.ixdanex.finger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;

/**
 * 显示的图片先缩放到目标大小
 */
public class SizeableImageSwitcher extends ImageSwitcher {
    private int mTargetWidth;
    private int mTargetHeight;

    public SizeableImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetSize(int width, int height) {
        mTargetWidth = width;
        mTargetHeight = height;
    }

    public void setImage(Bitmap bitmap) {
        if (bitmap != null && mTargetWidth > 0 && mTargetHeight > 0) {
            // Both sides are forced to the target, so the aspect ratio is not kept: a 400x300
            // bitmap with a 200x200 target is stretched.
            bitmap = Bitmap.createScaledBitmap(bitmap, mTargetWidth, mTargetHeight, true);
        }
        // A null bitmap clears the image.
        setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
    }
}
