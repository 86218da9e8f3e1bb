/*
 * Base for the app's dialogs: it draws each one full width at the bottom of the screen and reports
 * how it closed. submit() and cancel() record a Submit or Cancel result and then dismiss. The
 * dismiss listener installed in the constructor passes that result to the registered
 * DialogCloseListener.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ixdanex.finger.R;
import com.ixdanex.finger.util.Logger;

public abstract class Dialog extends android.app.Dialog {
	protected Context mContext;
	final Logger logger = Logger.getLogger(this);
	protected boolean mCreated = false;
	protected DialogCloseListener mDialogCloseListener;
	/**
	 * Starts as Cancel, so a plain dismiss() before any submit() reports Cancel.
	 */
	private DialogCloseListener.Status mResult = DialogCloseListener.Status.Cancel;
	private OnDismissListener mOnDismissListener = new OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mDialogCloseListener != null)
				mDialogCloseListener.onClose(Dialog.this, mResult);
		}
	};

	public Dialog(Context context) {
		super(context, R.style.dlg);
		mContext = context;
		super.setOnDismissListener(mOnDismissListener);
	}

	public void setDialogCloseListener(DialogCloseListener l) {
		mDialogCloseListener = l;
	}

	/**
	 * Callers observe closing only through setDialogCloseListener; both standard listener setters
	 * throw UnsupportedOperationException.
	 */
	@Deprecated
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	@Override
	public void setOnCancelListener(OnCancelListener listener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Also makes a tap outside the window close the dialog as a cancel.
	 */
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		setCanceledOnTouchOutside(flag);
	}

	public void submit() {
		mResult = DialogCloseListener.Status.Submit;
		dismiss();
	}

	@Override
	public void cancel() {
		mResult = DialogCloseListener.Status.Cancel;
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(lp);
		getWindow().setWindowAnimations(R.style.dlg);
		// Subclasses check this to know whether their views exist yet.
		mCreated = true;
	}
}
