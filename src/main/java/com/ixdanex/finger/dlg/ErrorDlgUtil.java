/*
 * Shows error alerts from any thread, re-posting the call to the main thread when needed. Only one
 * alert is kept in a static field, and any previous one is dismissed before a new one appears.
 */
package com.ixdanex.finger.dlg;

import android.app.Application;
import android.content.Context;

import com.ixdanex.finger.R;
import com.ixdanex.finger.executors.MainHandler;
import com.ixdanex.finger.util.Logger;

public class ErrorDlgUtil {
	private static AlertDlg dlg = null;

	public static void showError(final Context context, final Exception ex,
			final String format, final Object... args) {
		if (!MainHandler.isInMainLooper()) {
			MainHandler.post(new Runnable() {
				@Override
				public void run() {
					showError(context, ex, format, args);
				}
			});
			return;
		}
		// Builds the message text from the exception, format string and arguments.
		String msg = Logger.format(300, ex, format, args);
		if (dlg != null)
			dlg.dismiss();
		dlg = AlertDlg.build(context);
		dlg.setNewTitle(context.getString(R.string.error));
		dlg.setMessage(msg);
		dlg.setNegativeTx(context.getString(R.string.ignore));
		dlg.setCancelable(true);
		dlg.show();
	}

	public static void showError(final Application app, final String msg) {
		if (!MainHandler.isInMainLooper()) {
			MainHandler.post(new Runnable() {
				@Override
				public void run() {
					showError(app, msg);
				}
			});
			return;
		}
		if (dlg != null)
			dlg.dismiss();
		dlg = AlertDlg.build(app);
		// Closing this alert in any way ends the app: the process is killed and the VM exits with
		// status 10.
		dlg.setDialogCloseListener(new DialogCloseListener() {
			@Override
			public void onClose(Dialog dialog, Status status) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		});
		dlg.setNewTitle(app.getString(R.string.error))
				.setNegativeTx(app.getString(R.string.exit)).setMessage(msg)
				.show();
	}
}
