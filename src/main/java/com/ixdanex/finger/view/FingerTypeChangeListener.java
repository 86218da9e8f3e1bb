/*
 * Callback fired when the user picks a finger type in an FPGalleryView.
 */
package com.ixdanex.finger.view;

public interface FingerTypeChangeListener {

    void onFingerTypeChange(FPGalleryView fpGallery, int selectedFingerIndex, String fingerType);

}
