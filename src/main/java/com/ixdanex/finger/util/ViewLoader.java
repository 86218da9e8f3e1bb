/*
 * Finds a view by id in an Activity or Dialog on the first call and caches it; a null lookup is
 * retried on the next call, and the unchecked cast fails only at the caller.
 */
package com.ixdanex.finger.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class ViewLoader<T extends View> {
	private Activity mActivity;
	private Dialog mDialog;
	private int mResId;
	private T mView;

	public ViewLoader(Activity aty, int resId) {
		mActivity = aty;
		mResId = resId;
	}

	public ViewLoader(Dialog dialog, int resId) {
		mDialog = dialog;
		mResId = resId;
	}

	public T view() {
		if (mView == null) {
			if (mActivity != null) {
				mView = (T) mActivity.findViewById(mResId);
			} else if (mDialog != null) {
				mView = (T) mDialog.findViewById(mResId);
			}
		}

		return mView;
	}
}
