/*
 * Cancel listener whose submit and cancel callbacks do nothing until a subclass overrides them.
 */
package com.ixdanex.finger.dlg;

import android.content.DialogInterface;

public abstract class DialogListener implements DialogInterface.OnCancelListener {
	public void onSubmit(DialogInterface dialog, int which) {
	};

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
