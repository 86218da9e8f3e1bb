/*
 * Receives a closed dialog and whether it ended by submit or cancel.
 */
package com.ixdanex.finger.dlg;

public interface DialogCloseListener {
enum Status{ Submit,Cancel }
	
	public void onClose(Dialog dialog,Status status);
}
