/*
 * Sets up the Universal-Image-Loader singleton lazily with a default configuration.
 */
package com.ixdanex.finger.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.util.abs.BaseUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal-Image-Loader工具类
 */
@SuppressWarnings("unused")
public class AuilUtil extends BaseUtil {
    /**
     * 获取ImageLoader。<br/>
     * 如果尚未初始化，调用ImageLoader的init方法完成初始化。
     *
     * @param context Context对象。
     * @return ImageLoader，初始化失败时为null。
     */
    @Nullable
    public static ImageLoader getImageLoader(@Nullable Context context) {
        ImageLoader result = ImageLoader.getInstance();

        // Only the first successful call initialises the singleton; later calls return it and
        // ignore context.
        if (result != null && !result.isInited()) {
            ImageLoaderConfiguration configuration = getDefaultConfig(context);
            // With a null context and no earlier init, null is returned and the loader stays
            // uninitialised, so a later call with a context can still initialise it.
            if (configuration != null)
                result.init(configuration);
            else
                result = null;
        }

        return result;
    }

    /**
     * 创建默认的Universal-Image-Loader的初始化设置。
     *
     * @param context Context对象。
     * @return ImageLoader的初始化设置，context为null时为null。
     */
    @Nullable
    public static ImageLoaderConfiguration getDefaultConfig(@Nullable Context context) {
        //获取Universal-Image-Loader设置。
        ImageLoaderConfiguration result = null;
        // writeDebugLogs turns on the loader's own debug logging.
        if (context != null)
            result = new ImageLoaderConfiguration.Builder(context)
                    .writeDebugLogs()
                    .build();

        return result;
    }

    @NonNull
    private static Logger getLogger() {
        // Created on first use and then reused from mLogger.
        if (mLogger == null)
            mLogger = Logger.getInstance(AuilUtil.class);

        return mLogger;
    }
}
