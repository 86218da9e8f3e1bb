/*
 * Callback for a change of the selected finger in an FPGalleryView.
 */
package com.ixdanex.finger.view;

public interface FingerSelectedIndexChangeListener {
	void onFingerSelectedIndexChange(FPGalleryView fingerPrinterGallery, int index);
}
