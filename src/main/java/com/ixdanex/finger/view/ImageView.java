/*
 * An image view that accepts only null or file URIs and decodes files off the main thread.
 * setImageURI cancels any earlier load, clears the current bitmap and submits a decode to a pool
 * of 2 threads shared by all instances. The decoded bitmap is posted back to the main thread and
 * applied only if the view still points at the same path, so a slow stale decode cannot overwrite
 * a newer image.
 */
package com.ixdanex.finger.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.ixdanex.finger.service.ImageDecoderTool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageView extends android.widget.ImageView {
    private Future<?> mLoadingFuture;
    private Uri mImageUri;
    /**
     * Read when a load is requested; changing it later does not affect a decode already submitted.
     */
    private int mInSampleSize = 1;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInSampleSize(int inSampleSize) {
        mInSampleSize = inSampleSize;
    }

    @Override
    public void setImageURI(Uri uri) {
        if (mLoadingFuture != null) {
            // Cancelling with interrupt may not stop a decode already in progress, so
            // onImageLoaded also checks the path.
            mLoadingFuture.cancel(true);
            mLoadingFuture = null;
        }
        mImageUri = uri;
        if (uri == null) {
            super.setImageBitmap(null);
        } else if (isFileUri(uri)) {
            super.setImageBitmap(null);
            mLoadingFuture = ImageLoadingPool.requestLoad(this, uri.getPath(), mInSampleSize);
        } else {
            // Any scheme other than none or file is rejected.
            throw new UnsupportedOperationException();
        }
    }

    private boolean isFileUri(Uri uri) {
        // A URI with no scheme is treated as a plain file path.
        return uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()));
    }

    void onImageLoaded(String pathName, Bitmap bmp) {
        if (isFileUri(mImageUri) && pathName.equals(mImageUri.getPath())) {
            super.setImageBitmap(bmp);
        }
    }

    static class ImageLoadingPool {
        private static ExecutorService mPool = Executors.newFixedThreadPool(2);
        private static Handler mHandler  = new Handler(Looper.getMainLooper());

        public static Future<?> requestLoad(final ImageView view, final String pathName, final int inSampleSize) {
            // The view's context must be an Activity, or this cast throws.
            final Activity activity = (Activity) view.getContext();
            return mPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Lets a load that was cancelled before it started skip decoding.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        final Bitmap bmp = ImageDecoderTool.decodeFromPath(activity, pathName, inSampleSize);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.onImageLoaded(pathName, bmp);
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e("ImageView", "interrupt");
                    } catch (Exception e) {
                        Log.e("ImageView", "解码图片失败", e);
                    }
                }
            });
        }
    }
}
