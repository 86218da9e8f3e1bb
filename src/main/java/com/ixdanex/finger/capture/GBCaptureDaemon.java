/*
 * Runs a USB scanner through three native wrapper libraries, with start and stop each posted to
 * the ProcessTaskPool as a task. StartCaptureTask loads the libraries if they are not yet loaded
 * and requests USB permission. It then polls until permission handling finishes, passes the opened
 * connections to all three libraries, selects the first attached device and starts acquisition
 * with itself as the callback. Acquisition events come back through
 * AcquisitionEventsManagerCallback, which turns grayscale frames into bitmaps and reports them
 * through setCaptureStatus. StopCaptureTask stops acquisition, unloads the libraries and clears
 * isLibrariesLoad, so the next start loads them again.
 */
package com.ixdanex.finger.capture;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixdanex.finger.BaseActivity;
import com.ixdanex.finger.R;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.pool.ProcessTaskPool;
import com.ixdanex.finger.util.pool.err.SignalQuitException;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.greenbit.gbfinimg.GbfinimgJavaWrapperLibrary;
import com.greenbit.gbfrsw.GbfrswJavaWrapperLibrary;
import com.greenbit.gbmsapi.GBMSAPIJavaWrapperDefinesDeviceInfoStruct;
import com.greenbit.gbmsapi.GBMSAPIJavaWrapperDefinesReturnCodes;
import com.greenbit.gbmsapi.GBMSAPIJavaWrapperDefinesScannableObjects;
import com.greenbit.gbmsapi.GBMSAPIJavaWrapperLibrary;
import com.greenbit.gbmsapi.IGbmsapiAcquisitionManagerCallback;
import com.greenbit.usbPermission.IGreenbitLogger;
import com.greenbit.usbPermission.UsbPermission;

import java.nio.ByteBuffer;

public class GBCaptureDaemon extends CaptureDaemon{
	/**
	 * The three library instances are shared by both task classes, so each Load in
	 * StartCaptureTask pairs with an Unload in StopCaptureTask.
	 */
	private GBMSAPIJavaWrapperLibrary mGBMSAPIJavaWrapperLibrary = new GBMSAPIJavaWrapperLibrary();
	private GbfrswJavaWrapperLibrary mGbfrswJavaWrapperLibrary = new GbfrswJavaWrapperLibrary();
	private GbfinimgJavaWrapperLibrary mGbfinimgJavaWrapperLibrary = new GbfinimgJavaWrapperLibrary();
	/**
	 * Shared by both tasks; it is true only between a complete load and the next stop.
	 */
	private boolean isLibrariesLoad = false;

	public GBCaptureDaemon(BaseActivity aty, ProcessTaskPool processTaskPool) {
		// These ids are never looked up for this device, because isAttached is overridden below.
		super(aty, processTaskPool,0x0002, 0x0003);
	}

	@Override
	protected void startCapture() {
		mProcessTaskPool.post(new StartCaptureTask(), true, true);
	}

	@Override
	protected void stopCapture() {
		mProcessTaskPool.post(new StopCaptureTask(), true, true);
	}

	@Override
	public String getName() {
		return "GreenBit";
	}

	@Override
	protected boolean isAttached() {
		return true;
	}
	
	/**
	 * One instance serves three roles: the pooled start task, the log sink for UsbPermission, and
	 * the acquisition callback. So events arrive on the same object that started the acquisition.
	 */
	class StartCaptureTask extends ProcessTask implements IGreenbitLogger, IGbmsapiAcquisitionManagerCallback {

		@Override
		public void run(Object... params) {
			// RUNNING is reported before loading, so the listener sees progress even when a load
			// then fails and ERROR follows.
			GBCaptureDaemon.this.setCaptureStatus(Status.RUNNING, null);
			// Libraries are loaded unless already loaded; StopCaptureTask clears the flag when it
			// unloads them. The flag is set only after GBMSAPI loads, which is reached only if the
			// other two succeeded.
			if(!GBCaptureDaemon.this.isLibrariesLoad){
				logger.i("start load library");
				int ret = mGbfinimgJavaWrapperLibrary.Load();
				// This library reports success as 0, while the next one reports success as 1.
				if(ret == 0){
					logger.i("mGbfinimgJavaWrapperLibrary.Load success");
				}
				else{
					logger.e("mGbfinimgJavaWrapperLibrary.Load failed: %s", mGbfinimgJavaWrapperLibrary.GetLastErrorString());
					GBCaptureDaemon.this.setCaptureStatus(Status.ERROR, null);
					return;
				}
				
				ret = mGbfrswJavaWrapperLibrary.Load();
				if(ret == 1){
					logger.i("mGbfrswJavaWrapperLibrary.Load success");
				}
				else{
					logger.e("mGbfrswJavaWrapperLibrary.Load failed: %s", mGbfrswJavaWrapperLibrary.GetLastErrorString());
					GBCaptureDaemon.this.setCaptureStatus(Status.ERROR, null);
					return;
				}
				
				ret = mGBMSAPIJavaWrapperLibrary.Load();
				if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR){
					GBCaptureDaemon.this.isLibrariesLoad = true;
					logger.i("mGBMSAPIJavaWrapperLibrary.Load success");
					
					// The permission request is made only when the libraries are freshly loaded.
					// When they were already loaded, the loop below only polls the state left by
					// the earlier request. Earlier connections are closed before devices are
					// requested again.
					UsbPermission.SetMainActivity(this);
					UsbPermission.CloseConnections();
					UsbPermission.SetActionUsbPermissionString("com.ixdanex.finger");
					UsbPermission.GetDevicesAndPermissions(mActivity);
				}
				else{
					logger.e("mGBMSAPIJavaWrapperLibrary.Load failed: %s", mGBMSAPIJavaWrapperLibrary.GetLastErrorString());
					GBCaptureDaemon.this.setCaptureStatus(Status.ERROR, null);
					return;
				}				
			}
			else{
				logger.i("libraries has loaded");
			}
			
			logger.i("waiting for usb permission finished");
			// Checks every 100 ms with no time limit. A SignalQuitException thrown during sleep
			// ends the task without initializing the device or starting acquisition.
			while (true) {	        
				if(UsbPermission.IsUSBPermissionFinished() != 0) {
					logger.i("usb permission finished");
					
					initDevice();
		        	
		        	startAcquisition();
					break;
				}
				
				try {
					sleep(100);
				} catch (SignalQuitException e) {
					logger.e(e, "quit");
					break;
				}
			}
		}
		
	       //========================================================
	       // Function of IGreenbitLogger interface for GreenBit Android Permission Library
		   @Override
		   public void LogOnScreen(String strLog){
			   logger.i("logOnScreen(%s)", strLog);
		   }

		   @Override
		   public void LogAsDialog(String strLog){
				logger.i("LogAsDialog(%s)", strLog);
		   }

		   /**
		    * Each failure in this method is only logged and the steps continue, so
		    * startAcquisition runs even when no current device was set.
		    */
		   private void initDevice(){
				int ret;

				// These arrays have room for ten opened connections, filled in parallel by index.
				int[] openedFD = new int[10];
	        	int[] deviceBus = new int[10];
	        	int[] deviceAddress = new int[10];

	        	GBMSAPIJavaWrapperDefinesDeviceInfoStruct[] attachedDeviceList = new GBMSAPIJavaWrapperDefinesDeviceInfoStruct[GBMSAPIJavaWrapperDefinesDeviceInfoStruct.GBMSAPI_MAX_PLUGGED_DEVICE_NUM];

	        	for(int i=0; i<attachedDeviceList.length; i++)
	        		attachedDeviceList[i] = new GBMSAPIJavaWrapperDefinesDeviceInfoStruct();

	        	// Get the number of opened connections from Android Library
	        	int numOpenedFD = UsbPermission.GetNumOpenedFD();

	        	// Get opened Java connections and split each device ID into bus number and device address
	        	for(int i=0; i<numOpenedFD; i++){
	        		openedFD[i] = UsbPermission.GetOpenedFD(i);

	        		int deviceID = UsbPermission.GetDeviceID(i);
	        		// The id packs bus and address in decimal: 1005 gives bus 1 and address 5.
	        		deviceBus[i] = deviceID / 1000;
	        		deviceAddress[i] = deviceID % 1000;
	        	}

	        	// Set the list of opened connections in GBMSAPIJavaWrapperLibrary
	        	ret = mGBMSAPIJavaWrapperLibrary.SetOpenedJavaFD(openedFD, deviceBus, deviceAddress, numOpenedFD);
	        	if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR)
	        		logger.i("mGBMSAPIJavaWrapperLibrary.SetOpenedJavaFD success");
	        	else
	        		logger.e("mGBMSAPIJavaWrapperLibrary.SetOpenedJavaFD failed: %s",
	        				mGBMSAPIJavaWrapperLibrary.GetLastErrorString());

	        	// Set the list of opened connections in GbfrswJavaWrapperLibrary
	        	ret = mGbfrswJavaWrapperLibrary.SetOpenedJavaFD(openedFD, deviceBus, deviceAddress, numOpenedFD);
	        	if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR)
	        		logger.i("mGbfrswJavaWrapperLibrary.SetOpenedJavaFD success");
	        	else
	        		logger.e("mGbfrswJavaWrapperLibrary.SetOpenedJavaFD failed: %s",
	        				mGbfrswJavaWrapperLibrary.GetLastErrorString());

	        	// Set the list of opened connections in GbfinimgJavaWrapperLibrary
	        	ret = mGbfinimgJavaWrapperLibrary.SetOpenedJavaFD(openedFD, numOpenedFD);
	        	if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR)
	        		logger.i("mGbfinimgJavaWrapperLibrary.SetOpenedJavaFD success");
	        	else
	        		logger.e("mGbfinimgJavaWrapperLibrary.SetOpenedJavaFD failed: %s",
	        				mGbfinimgJavaWrapperLibrary.GetLastErrorString());

	        	// Get the list of attached devices and use the first device
	        	ret = mGBMSAPIJavaWrapperLibrary.GetAttachedDeviceList(attachedDeviceList);
	        	if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR){
	        		logger.i("mGBMSAPIJavaWrapperLibrary.GetAttachedDeviceList success");

	        		// The count comes from the filled list; only entry 0 is made current, and the
	        		// others are ignored.
	        		int numDevices = GBMSAPIJavaWrapperDefinesDeviceInfoStruct.GetNumberOfAttachedDevices(attachedDeviceList);
	        		if(numDevices > 0){
	        			mGBMSAPIJavaWrapperLibrary.SetCurrentDevice(attachedDeviceList[0].DeviceID, attachedDeviceList[0].DeviceSerialNum);
	        			logger.i("FirstDevice: DevID = %d, Serial = %s", attachedDeviceList[0].DeviceID, attachedDeviceList[0].DeviceSerialNum);
	        		}
	        		else
	        			logger.e("no device found");
	        	}
	        	else{
	        		logger.e("mGBMSAPIJavaWrapperLibrary.GetAttachedDeviceList failed: %s",
	        				mGBMSAPIJavaWrapperLibrary.GetLastErrorString());
	        	}
	        }
    
        /**
         * The option and scan-area numbers are passed through unchanged, and this task is
         * registered as the event callback. A non-success return is logged and shown as a toast,
         * but no ERROR status is reported. Exceptions are only logged.
         */
        private void startAcquisition(){
            try{
                int ret;
                int acquisitionOptions = 208;
                int scanArea = 2;

                ret = mGBMSAPIJavaWrapperLibrary.StartAcquisition(GBMSAPIJavaWrapperDefinesScannableObjects.GBMSAPI_SO_ROLL_LEFT_THUMB,
                        acquisitionOptions, scanArea,
                        this, null, 0, 0, 0);
                if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR)
                    logger.i("startAcquisition success");
                else{
                    String err = logger.e("startAcquisition error: %s", mGBMSAPIJavaWrapperLibrary.GetLastErrorString());
                    Toast.show(mActivity,err);
                }
            }
            catch(Exception e){
                logger.e(e, "startAcquisition error");
            }
        }

        /**
         * Expands one gray byte per pixel into four bytes, reading array[i >> 2] as the pixel
         * index; for example, i = 8 reads pixel 2. ARGB_8888 holds bytes in R, G, B, A order in
         * memory, which matches this layout. The array needs at least sizeX * sizeY bytes.
         */
        private Bitmap convert2Bitmap(byte[] array, int sizeX, int sizeY){
            byte[] pixels = new byte[sizeX * sizeY * 4];

            byte value;

            for (int i = 0; i < pixels.length; i += 4){
                value = array[i >> 2]; // gray index
                pixels[i + 2] = value; // B
                pixels[i + 1] = value; // G
                pixels[i ] = value; // R
                pixels[i + 3] = (byte) 255; // A
            }

            Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            return bitmap;
        }

        /**
         * Returns true for every event code, including ones it ignores, and returns false only
         * after an exception.
         */
        @Override
		public boolean AcquisitionEventsManagerCallback(int OccurredEventCode, int GetFrameErrorCode, int EventInfo,
				byte[] FramePtr, int FrameSizeX, int FrameSizeY, double CurrentFrameRate, double NominalFrameRate,
				int GB_Diagnostic, Object UserDefinedParameters) {
			try{
				// If OccurredEventCode is GBMSAPI_AE_VALID_FRAME_ACQUIRED then a preview frame is available
				if(OccurredEventCode == 2){
					logger.d("GBMSAPIJavaWrapperDefinesAcquisitionEvents.GBMSAPI_AE_VALID_FRAME_ACQUIRED");

					// If FramePtr is not null then a preview frame is available
					if(FramePtr != null){
						// A new bitmap is built for each preview frame and handed to the listener.
						setCaptureStatus(Status.PREVIEW, convert2Bitmap(FramePtr, FrameSizeX, FrameSizeY));
					}
				}
				// If OccurredEventCode is GBMSAPI_AE_ACQUISITION_END then the acquisition phase ended.
				else if(OccurredEventCode == 8){
					logger.d("GBMSAPIJavaWrapperDefinesAcquisitionEvents.GBMSAPI_AE_ACQUISITION_END");

					// If FramePtr is not null then acquired frame image is available
					if(FramePtr != null){
						// The listener gets CAPTURED with the final image and then IDEL; with no
						// frame, only IDEL is sent.
						setCaptureStatus(Status.CAPTURED, convert2Bitmap(FramePtr, FrameSizeX, FrameSizeY));
					}

					setCaptureStatus(Status.IDEL, null);
				}
				// If OccurredEventCode is GBMSAPI_AE_ACQUISITION_ERROR then an acquisition error occurred.
				else if(OccurredEventCode == 16){
					logger.d("GBMSAPIJavaWrapperDefinesAcquisitionEvents.GBMSAPI_AE_ACQUISITION_ERROR(%d)", GetFrameErrorCode);

					Toast.show(mActivity, mActivity.getString(R.string.error_exception_in_collector));
					GBCaptureDaemon.this.setCaptureStatus(Status.ERROR, null);
					// This posts a StopCaptureTask, which unloads the libraries, so the next start
					// loads them again.
					GBCaptureDaemon.this.stopCapture();
				}
				// If OccurredEventCode is GBMSAPI_AE_PREVIEW_PHASE_END then the preview phase ended.
				else if(OccurredEventCode == 4){
					logger.d("GBMSAPIJavaWrapperDefinesAcquisitionEvents.GBMSAPI_AE_PREVIEW_PHASE_END");

				}
				// If OccurredEventCode is GBMSAPI_AE_SCANNER_STARTED then the acquisition phase started.
				else if(OccurredEventCode == 1){
					logger.d("GBMSAPIJavaWrapperDefinesAcquisitionEvents.GBMSAPI_AE_SCANNER_STARTED");
					GBCaptureDaemon.this.setCaptureStatus(Status.RUNNING, null);
				}
			}
			catch (Exception e) {
				// An exception from bitmap conversion or from the listener is handled like an
				// acquisition error event.
				Log.e("ContentValues", "Acquisition error: ", e);
				Toast.show(mActivity, mActivity.getString(R.string.error_exception_in_collector));
				GBCaptureDaemon.this.setCaptureStatus(Status.ERROR, null);
				GBCaptureDaemon.this.stopCapture();
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Runs the teardown in order: stop acquisition, then unload each of the three libraries. Each
	 * result is only logged, and the next step runs anyway.
	 */
	class StopCaptureTask extends ProcessTask{

		@Override
		public void run(Object... params) {
			try{
				int ret = mGBMSAPIJavaWrapperLibrary.StopAcquisition();
				if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR)
					logger.i("mGBMSAPIJavaWrapperLibrary.StopAcquisition success");
				else
					logger.e("mGBMSAPIJavaWrapperLibrary.StopAcquisition failed: %s",
							mGBMSAPIJavaWrapperLibrary.GetLastErrorString());

				ret = mGBMSAPIJavaWrapperLibrary.Unload();
				// The flag is cleared whatever Unload returns, so the next start always tries Load
				// again.
				GBCaptureDaemon.this.isLibrariesLoad = false;
				if(ret == GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR)
					logger.i("mGBMSAPIJavaWrapperLibrary.Unload success");
				else
					logger.e("mGBMSAPIJavaWrapperLibrary.Unload failed: %s",
							mGBMSAPIJavaWrapperLibrary.GetLastErrorString());

				ret = mGbfrswJavaWrapperLibrary.Unload();
				// The success codes mirror those of Load: 1 for this library and 0 for the next
				// one.
				if(ret == 1)
					logger.i("mGbfrswJavaWrapperLibrary.Unload success");
				else
					logger.i("mGbfrswJavaWrapperLibrary.Unload failed: %s",
							mGbfrswJavaWrapperLibrary.GetLastErrorString());

				ret = mGbfinimgJavaWrapperLibrary.Unload();
				if(ret == 0)
					logger.i("mGbfinimgJavaWrapperLibrary.Unload success");
				else
					logger.i("mGbfinimgJavaWrapperLibrary.Unload failed: %s",
							mGbfinimgJavaWrapperLibrary.GetLastErrorString());
			}
			catch(Exception e){
				// An exception skips the remaining unload steps; the flag may already be cleared
				// by then.
				logger.e(e, "stop capture error");
			}
		}
		
	}
}
