/*
 * Shares decoded bitmaps between activities by file path and drops them from the cache when no
 * activity uses them. decodeFromPath gets or creates a Decoder for the path from a size-bounded
 * LRU cache. The Decoder decodes the file once and records the calling activity. The cache charges
 * each entry by its bitmap's byte count and evicts the least recently used paths once the total
 * passes a third of the app's memory class. When an activity is destroyed it is detached from
 * every decoder, and decoders left with no activity are removed.
 */
package com.ixdanex.finger.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixdanex.finger.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageDecoderTool {
    static Logger logger = Logger.getLogger(ImageDecoderTool.class);

    static class Decoder {
        private Bitmap mBitmap;
        /**
         * Starts at 1, so an entry counts one unit before decoding; after a successful decode it
         * holds the bitmap's byte count.
         */
        private AtomicInteger mSize = new AtomicInteger(1);
        private Boolean mRecycle = false;
        private String mPathName;
        private int mInSampleSize;
        /**
         * Activities that have asked this decoder for a bitmap; once the list is empty,
         * DecoderCache.detach removes the entry.
         */
        private List<Activity> mActivities = new ArrayList<>();
        private Object mBitmapLock = new Object();

        Decoder(String pathName, int inSampleSize) {
            mPathName = pathName;
            mInSampleSize = inSampleSize;
        }

        public void detach(Activity activity) {
            synchronized (mActivities) {
                mActivities.remove(activity);
            }
        }

        public int attachCount() {
            synchronized (mActivities) {
                return mActivities.size();
            }
        }

        @Nullable
        public Bitmap decode(Activity activity) {
            synchronized (mActivities) {
                if (!mActivities.contains(activity)) {
                    mActivities.add(activity);
                }
            }

            synchronized (mRecycle) {
                if (mRecycle) {
                    return null;
                }
            }

            synchronized (mBitmapLock) {
                if (mBitmap != null) {
                    return mBitmap;
                }
            }

            synchronized (this) {
                synchronized (mRecycle) {
                    if (mRecycle) {
                        return null;
                    }
                }
                synchronized (mBitmapLock) {
                    if (mBitmap != null) {
                        return mBitmap;
                    }
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = mInSampleSize;

                Bitmap tmp = BitmapFactory.decodeFile(mPathName, options);
                // A missing, unreadable or non-image file decodes to null; a later call tries again.
                if (tmp == null) {
                    return null;
                }

                synchronized (mBitmapLock) {
                    mBitmap = tmp;
                }

                // A recycle that arrived during decoding is caught after the bitmap is stored, so
                // the new bitmap is freed here and the caller gets null.
                synchronized (mRecycle) {
                    if (mRecycle) {
                        // 图片加载完毕,但是已被回收
                        synchronized (mBitmapLock) {
                            mBitmap.recycle();
                            mBitmap = null;
                        }
                        return null;
                    }
                }

                // Example: a 1000x800 file decoded with inSampleSize 2 becomes 500x400, which
                // counts as 800,000 bytes at the default four bytes per pixel; decodeFromPath then
                // recharges the cache with this value.
                mSize.set(mBitmap.getByteCount());

                return mBitmap;
            }
        }

        public int size() {
            return mSize.get();
        }

        /**
         * After this the decoder never decodes again, and decode returns null from then on.
         */
        public void recycle() {
            synchronized (mRecycle) {
                mRecycle = true;
                synchronized (mBitmapLock) {
                    if (mBitmap != null) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                }
            }
        }
    }

    static class DecoderCache extends LruCache<String, Decoder> {

        public DecoderCache(int size) {
            super(size);
        }

        @Override
        protected Decoder create(String key) {
            // Every decoder the cache creates uses sample size 2, which halves each dimension.
            return new Decoder(key, 2);
        }

        /**
         * The keys are copied first because remove changes mValues inside the loop. An entry with
         * no attached activities is only removed from the cache here.
         */
        public synchronized void detach(Activity activity) {
            Set<String> keySet = mValues.keySet();
            List<String> keys = new ArrayList<>();
            for (String key : keySet) {
                keys.add(key);
            }

            for (String key : keys) {
                SizedValue<Decoder> sizedValue = mValues.get(key);
                if (sizedValue != null) {
                    sizedValue.mValue.detach(activity);
                    if (sizedValue.mValue.attachCount() == 0) {
                        remove(key);
                    }
                }
            }
        }

        @Override
        protected int sizeOf(String key, Decoder value) {
            return value.size();
        }
    }

    /**
     * Generic LRU cache charged by sizeOf. get builds missing entries through create, and eviction
     * takes from the front of mLruList, which holds the least recently used key. Every public
     * method synchronizes on the cache.
     */
    public static class LruCache<K, V> {

        static class SizedValue<V> {
            private V mValue;
            private int mSize;
        }

        protected HashMap<K, SizedValue<V>> mValues;
        /**
         * Keys in access order, oldest first; each get moves its key to the end.
         */
        private List<K> mLruList;
        private int mMaxSize;
        private int mSize;

        public LruCache(int maxSize) {
            this.mMaxSize = maxSize;
            this.mSize = 0;
            this.mValues = new HashMap<>();
            this.mLruList = new LinkedList<>();
        }

        public synchronized V get(K key) {
            SizedValue<V> value = mValues.get(key);
            if (value != null) {
                mLruList.remove(key);
                mLruList.add(key);
                return value.mValue;
            } else {
                // When create returns null nothing is stored and null is returned, so the base
                // class caches only what a subclass creates.
                V newValue = create(key);
                if (newValue != null) {
                    SizedValue<V> newSizedValue = new SizedValue<>();
                    newSizedValue.mValue = newValue;
                    newSizedValue.mSize = sizeOf(key, newValue);
                    mLruList.add(key);
                    mValues.put(key, newSizedValue);
                    mSize += newSizedValue.mSize;
                    // Example: with max 10 holding A(4) and B(4), adding C(5) makes 13, so A is
                    // evicted and the total drops to 9. A new entry larger than max evicts
                    // everything else and then itself.
                    trimToSize(mMaxSize);
                }
                return newValue;
            }
        }

        public synchronized V remove(K key) {
            mLruList.remove(key);
            SizedValue<V> value = mValues.remove(key);
            if (value != null) {
                mSize -= value.mSize;
                return value.mValue;
            } else {
                return null;
            }
        }

        /**
         * An entry's size can change after it is stored, as a Decoder's does once it decodes, so
         * its charge is recomputed and the cache trimmed again.
         */
        public synchronized void updateSize(K key) {
            SizedValue<V> sizedValue = mValues.get(key);
            if (sizedValue != null) {
                mSize -= sizedValue.mSize;
                sizedValue.mSize = sizeOf(key, sizedValue.mValue);
                mSize += sizedValue.mSize;
                trimToSize(mMaxSize);
            }
        }

        protected V create(K key) {
            return null;
        }

        public synchronized void trimToSize(int max) {
            // The loop also stops when the list is empty, even if mSize is still above max.
            while (mSize > max) {
                if (mLruList.size() > 0) {
                    K key = mLruList.get(0);
                    remove(key);
                } else {
                    break;
                }
            }
        }

        protected int sizeOf(K key, V value) {
            return 1;
        }

        public synchronized int size() {
            return mSize;
        }

        protected synchronized List<K> keys() {
            Set<K> keySet = mValues.keySet();
            List<K> keys = new ArrayList<>();
            for (K key : keySet) {
                keys.add(key);
            }
            return keys;
        }
    }

    private static int mMemoryClass;
    private static int mCacheSize;
    private static DecoderCache mDecoderCache;
    private static Map<String, Decoder> mTmpCache;
    private static boolean mIsInit = false;


    private static synchronized void init(Activity activity) {
        if (!mIsInit) {
            mIsInit = true;
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            mMemoryClass = manager.getMemoryClass();
            // Example: a memory class of 96 gives 96 * 1024 * 1024 / 3 = 33,554,432 bytes.
            mCacheSize = 1024 * 1024 * mMemoryClass / 3;
            mDecoderCache = new DecoderCache(mCacheSize);
            // The callbacks are registered once per process, on first use, and only
            // onActivityDestroyed acts on them.
            activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }
    }

    private static Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mDecoderCache.detach(activity);
        }
    };

    @Nullable
    public static Bitmap decodeFromPath(Activity activity, String pathName, int inSampleSize) {
        init(activity);

        // get never returns null here because create always builds a decoder; updateSize then
        // recharges the entry with the size found by decode.
        Decoder decoder = mDecoderCache.get(pathName);
        Bitmap bitmap = decoder.decode(activity);
        mDecoderCache.updateSize(pathName);
        return bitmap;

    }
}
