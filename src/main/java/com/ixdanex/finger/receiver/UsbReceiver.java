/*
 * Shows toasts for storage-media and USB-device broadcasts and remembers where the most recent
 * storage was mounted. That path lives in a static field guarded by one shared lock and is copied
 * into a private preferences file, so getUsbStoragePath can fall back to the saved value after the
 * process restarts. The field is filled lazily on the first read and replaced on each mount that
 * reports a non-empty path.
 */
package com.ixdanex.finger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import com.ixdanex.finger.R;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.Toast;

public class UsbReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(UsbReceiver.class);
    private static final String USB_PATH_KEY = "usb.storage.path";

    /**
     * One lock for both the lazy read in getUsbStoragePath and the update in tryUpdateMediaPath,
     * so the two never interleave.
     */
    private static Object mLock = new Object();
    /**
     * Null means not loaded yet; while nothing has been saved it stays null and every read goes
     * back to preferences.
     */
    private static String mUsbStoragePath = null;

    public static String getUsbStoragePath(Context context) {
        synchronized (mLock) {
            if (mUsbStoragePath == null) {
                mUsbStoragePath = getUsbStoragePathFromSP(context);
            }
            return mUsbStoragePath;
        }
    }

    private static String getUsbStoragePathFromSP(Context context) {
        // The preferences file and the key inside it share the same name.
        SharedPreferences sp = context.getSharedPreferences(USB_PATH_KEY, Context.MODE_PRIVATE);
        return sp.getString(USB_PATH_KEY, null);
    }

    private static void setUsbStoragePathToSP(Context context, String path) {
        SharedPreferences sp = context.getSharedPreferences(USB_PATH_KEY, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the caller's lock is
        // released.
        sp.edit().putString(USB_PATH_KEY, path).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Toast.show(context, context.getString(R.string.usb_disk_inserted));
            tryUpdateMediaPath(context, intent);
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            Toast.show(context, context.getString(R.string.usb_disk_pulled_out));
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only a device matching both this product id and this vendor id gets a toast; any
            // other USB device is ignored.
            if (device.getProductId() == 288 && device.getVendorId() == 6997) {
                Toast.show(context, context.getString(R.string.collector_inserted));
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device.getProductId() == 288 && device.getVendorId() == 6997) {
                Toast.show(context, context.getString(R.string.collector_pulled_out));
            }
        }
    }

    private void tryUpdateMediaPath(Context context, Intent intent) {
        synchronized (mLock) {
            // The mount intent's data URI carries the mount point; a null URI or an empty path
            // leaves the previous value unchanged.
            Uri uri = intent.getData();
            if (uri != null) {
                String path = uri.getPath();
                if (!StringUtil.isNullOrEmpty(path)) {
                    mUsbStoragePath = path;
                    setUsbStoragePathToSP(context, path);
                }
            }
        }
    }
}
