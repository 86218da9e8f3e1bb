// Stand-in for the GreenBit scanner API's acquisition callback. Events: 1 scanner started, 2 preview frame,
// 4 preview phase end, 8 acquisition end (final frame), 16 acquisition error. Frames are grey bytes, one per pixel.
package com.greenbit.gbmsapi;

public interface IGbmsapiAcquisitionManagerCallback {
    /** Returning false ends the acquisition. */
    boolean AcquisitionEventsManagerCallback(int OccurredEventCode, int GetFrameErrorCode, int EventInfo,
            byte[] FramePtr, int FrameSizeX, int FrameSizeY, double CurrentFrameRate, double NominalFrameRate,
            int GB_Diagnostic, Object UserDefinedParameters);
}
