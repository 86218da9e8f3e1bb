/*
 * Callback for a change of the selected slot in an FPGalleryView.
 */
package com.ixdanex.finger.view;

public interface FPSelectedIndexChangeListener {
	void OnFingerPrinterSelectedIndexChange(FPGalleryView fingerPrinterGallery, int index);
}
