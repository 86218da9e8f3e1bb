/*
 * Wraps an LAPI instance to drive a USB fingerprint reader through one stored device handle. The
 * constructor creates the LAPI for a given type. initDevice then gives the USB device nodes to
 * this app through su and opens the device, and later calls capture images, score quality, build
 * templates and compare them. A deviceType equal to DEVICE_TYPE_STD selects the Std LAPI calls and
 * an index-based open; any other type uses the width/height variants and writes an empty marker
 * file on open. closeDevice is meant to follow initDevice and resets the handle to -1 so a second
 * close does nothing.
 */
package com.ZALBEZA;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FingerprintDevice {
	// /< Device type
	private static int DEVICE_TYPE_STD = 7;

	private static int PARAM_B = 8;
	private static int PARAM_C = 12;
	private static int PARAM_D = 100;

	// /< Error codes
	private static int ERROR_NONE = 268435440;
	private static int ERROR_CODE_B = 268435441;
	private static int ERROR_CODE_C = 268435442;
	private static int ERROR_CODE_D = 268435444;
	private static int ERROR_CODE_E = 268435445;
	private static int ERROR_CODE_F = 268435447;
	private static int ERROR_CODE_G = 268435448;
	private static int ERROR_CODE_H = 268435449;
	private static int ERROR_CODE_I = 268435216;
	private static int ERROR_CODE_J = 268435217;
	private static int ERROR_CODE_K = 16776978;
	private static int ERROR_CODE_L = 16776980;
	private static int ERROR_CODE_M = 16776981;
	private static int ERROR_CODE_N = 16776984;
	private static int ERROR_CODE_O = 16776993;
	private static int ERROR_CODE_P = 16776995;
	private static int ERROR_CODE_Q = 16776996;
	private static int ERROR_CODE_R = 16776997;
	private static int ERROR_CODE_S = 16776998;
	private static int ERROR_CODE_T = 16777001;

	private static int CODE_U = 1;
	private static int CODE_V = 2;
	private static int CODE_W = 3;
	private static int CODE_X = 4;
	private static int CODE_Y = 5;
	private static int CODE_Z = 6;

	private Handler handler;

	/**
	 * Only ever set to 0 here, in the constructor and in closeDevice, and logged during init and
	 * close.
	 */
	private int fdUsbState;// /< USB device's state
	private int deviceType;
	/**
	 * Holds -1 whenever no device is open; closeDevice uses this value to decide whether
	 * CloseDevice must be called.
	 */
	private long deviceHandle; // /< USB device handle
	/**
	 * Allocated once with a fixed size; readImageBuffer fills and returns this same array, so each
	 * read overwrites the bytes from the previous one.
	 */
	private byte[] imageBuffer; // /< Image data

	private LAPI lapi; // /< Device API wrapper
	private int reservedE;
	private int reservedF;
	private int reservedG;
	private int reservedH;
	private int reservedI;

	/**
	 * Constructor.
	 */
	public FingerprintDevice() {
	}

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            The calling Activity class
	 * @param handler
	 *            Handler object
	 * @param type
	 *            Device type
	 */
	public FingerprintDevice(Activity activity, Handler handler, int type) {
		// lapi and deviceType are set only when activity is non-null, so every device method needs
		// an instance built with a real activity.
		this.fdUsbState = 0;
		this.deviceHandle = -1;
		this.imageBuffer = new byte[92160];
		this.deviceType = 0;
		if (activity != null) {
			this.lapi = new LAPI(type);
			this.deviceType = type;
		}
	}

	/**
	 * Initialize device.
	 * 
	 * @return True if device initialization is successful, false otherwise.
	 */
	public final boolean initDevice() {
		Process process = null;
		DataOutputStream os = null;
		DataInputStream dis = null;
		// The su call must finish before OpenDevice runs, which is why waitFor blocks here; any
		// failure, such as a missing su binary, is swallowed and the open is still attempted.
		try {
			// 更改权限: the USB device nodes go to this app's own uid only
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/su", "0", "/system/bin/chown", "-R",
					String.valueOf(android.os.Process.myUid()), "/dev/bus/usb" });
			os = new DataOutputStream(process.getOutputStream());

			dis = new DataInputStream(process.getInputStream());
			os.flush();
			process.waitFor();
		} catch (Exception e) {

		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (dis != null) {
					dis.close();
				}
				// If exec threw, process is still null here and the resulting exception is
				// absorbed by the inner catch.
				process.destroy();
			} catch (Exception e) {
			}
		}

		String sVersion = this.lapi.GetVersion();
		Log.e("Initialize", " GetVersion  " + sVersion);

		Log.e("Initialize", " m_fdUSB " + " " + this.fdUsbState);
		// Type 7 opens by index 0; every other type opens with the fixed numeric arguments shown.
		if (this.deviceType == DEVICE_TYPE_STD)
			this.deviceHandle = this.lapi.OpenDevice(0);
		else
			this.deviceHandle = this.lapi.OpenDevice(1155, 22304, 0);

		Log.e("Initialize", " m_hDevice ---> " + this.deviceHandle);
		boolean isInitialized;
		long invalidHandle = -1L;
		// Any handle from -4 to 0 inclusive counts as a failed open and is reset to -1; for
		// example 0 or -3 returns false, while 5 is kept as an open device.
		if (((this.deviceHandle <= 0L) && (this.deviceHandle >= -4L))
				|| (this.deviceHandle == invalidHandle)
				|| (this.deviceHandle == -2L) || (this.deviceHandle == -3L)
				|| (this.deviceHandle == -4L)) {
			this.deviceHandle = -1;
			isInitialized = false;
		} else {
			if (this.deviceType != DEVICE_TYPE_STD) {
				// Only non-Std devices get a register ID, and it is used as the file name under
				// /mnt/sdcard/Android; a failure to create that file is ignored and init still
				// reports success.
				String usbId = this.lapi.GetRegisterID(this.deviceHandle);
				Log.e("Environment.MEDIA_MOUNTED", " mounted");
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// 在Android的SD卡上放置一个空文件（名字是根据获取到的序列号来命名的）
				File sdcard = new File("/mnt/sdcard/");

				File dir = new File(sdcard, "Android");
				File myTextFile = new File(dir, usbId);
				@SuppressWarnings("unused")
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(myTextFile);
					fos.close();
				} catch (Exception e) {
				}

				String strTmp = String.format("%s", usbId);
				Log.e("Initialize", " usbId ---> " + strTmp);
			}
			isInitialized = true;
		}
		return isInitialized;
	}

	/**
	 * Close device.
	 */
	public final void closeDevice() {
		// The -1 guard means that calling this twice, or before a successful initDevice, sends no
		// CloseDevice to the LAPI.
		if (this.deviceHandle != -1) {
			Log.e("Finalize", " m_hDevice ---> " + this.deviceHandle);
			this.lapi.CloseDevice(this.deviceHandle);
			this.deviceHandle = -1;
		}

		Log.e("Finalize", " m_fdUSB ---> " + this.fdUsbState);
		this.fdUsbState = 0;
	}

	/**
	 * Capture image from device.
	 * 
	 * @return Result code of the capture.
	 */
	public final int captureImage(byte[] image) {
		// Fills the caller's array and returns GetImage's result code unchanged, so callers must
		// check that code themselves.
		return this.lapi.GetImage(this.deviceHandle, image);
	}

	/**
	 * Read image from device.
	 * 
	 * @return Image buffer byte array
	 */
	private byte[] readImageBuffer() {
		// GetImage's result code is discarded here, so the returned buffer may hold stale data
		// from an earlier read.
		this.lapi.GetImage(this.deviceHandle, this.imageBuffer);
		return this.imageBuffer;
	}

	/**
	 * Check if any finger is presented on device.
	 * 
	 * @param image
	 *            Image to be checked
	 * @return Finger status
	 */
	private int IsPressFinger(byte[] image) {
		return this.lapi.IsPressFinger(image);
	}

	/**
	 * Get the quality of an image.
	 * 
	 * @param image
	 *            Image to be checked
	 * @param width
	 *            Image width
	 * @param height
	 *            Image height
	 * @return Image quality
	 */
	public final int GetImageQuality(byte[] image, int width, int height) {
		// For the Std type, width and height are ignored because GetImageStdQuality takes only the
		// image.
		int[] quality = new int[1];
		if (this.deviceType == DEVICE_TYPE_STD) {
			quality[0] = this.lapi.GetImageStdQuality(image);
		} else {
			quality[0] = this.lapi.GetImageQuality(image, width, height);
		}

		return quality[0];
	}

	/**
	 * Check if any finger is presented on device.
	 * 
	 * @param image
	 *            Image to be checked
	 * @param width
	 *            Image width
	 * @param height
	 *            Image height
	 * @param level
	 *            Checking level
	 * @return Finger status
	 */
	private int IsPressFinger(byte[] image, int width, int height,
			int level) {
		return this.lapi.IsPressFinger(image, width, height,
				level);
	}

	/**
	 * Create template from image.
	 * 
	 * @param image
	 *            Finger image
	 * @param width
	 *            Image width
	 * @param height
	 *            Image height
	 * @param template
	 *            Template
	 * @return Template size
	 */
	public final int CreateTemplate(byte[] image, int width,
			int height, byte[] template) {
		int templateSize = 0;

		// The template format follows deviceType, so templates from this method should only be
		// compared by an instance of the same type in CompareTemplates.
		if (this.deviceType == DEVICE_TYPE_STD) {
			templateSize = this.lapi.CreateStdTemplate(image,
					template);
		} else {
			templateSize = this.lapi.CreateTemplate(image, width,
					height, template);
		}

		return templateSize;
	}

	/**
	 * Compare two templates.
	 * 
	 * @param template1
	 *            Template one
	 * @param template2
	 *            Template two
	 * @return Similar rate
	 */
	public final float CompareTemplates(byte[] template1, byte[] template2) {
		float matchRate = 0.0000F;

		if (this.deviceType == DEVICE_TYPE_STD) {
			matchRate = this.lapi.CompareStdTemplates(template1,
					template2);
		} else {
			matchRate = this.lapi.CompareTemplates(template1, template2);
		}
		return matchRate;
	}

	private int getLapiCodeA() {
		return this.lapi.getFirstCode();
	}

	private int getLapiCodeB() {
		return this.lapi.getSecondCode();
	}

	/**
	 * Creates the same kind of empty marker file that initDevice writes inline, named by the
	 * caller instead of by the register ID.
	 */
	private void createSdcardFile(String fileName) {
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// 在Android的SD卡上放置一个空文件（名字是根据传入的文件名来命名的）
		File sdcard = new File("/mnt/sdcard/");
		File dir = new File(sdcard, "Android");
		File myTextFile = new File(dir, fileName);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(myTextFile);

			fos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Logs, then returns the fixed /mnt/sdcard/ path whatever the storage state is.
	 */
	private static String getSDPath() {
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());

		if (sdCardExist) {
			return "/mnt/sdcard/";
		}
		return "/mnt/sdcard/";
	}
}
