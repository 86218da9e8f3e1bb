/*
 * Dialog that collects a left-hand and a right-hand finger type plus a child or adult choice, then
 * submits. Tapping either type field opens a single-choice SelectorDlg over a fixed list of type
 * codes. The pick is written into that field and passed to an optional FingerTypeChangeListener,
 * together with finger code 0 or 5 and the gallery view set through setFPGalleryView. Submit
 * requires both fields to be non-empty and stores them for getLeftType and getRightType before
 * submitting; Cancel cancels the dialog.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdanex.finger.R;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.ViewUtil;
import com.ixdanex.finger.view.FPGalleryView;
import com.ixdanex.finger.view.FingerTypeChangeListener;

import java.util.Arrays;
import java.util.List;

public class SimpleReportDlg extends Dialog implements View.OnClickListener {
	private ViewLoader<TextView> mLeftTypeTx = new ViewLoader<TextView>(this, R.id.left_type_tx);
	private ViewLoader<TextView> mRightTypeTx = new ViewLoader<TextView>(this, R.id.right_type_tx);
	private ViewLoader<RadioButton> mChildRadioBtn = new ViewLoader<RadioButton>(this, R.id.child_radiobtn);
	private ViewLoader<RadioButton> mAdultRadioBtn = new ViewLoader<RadioButton>(this, R.id.adult_radiobtn);
	private ViewLoader<Button> mSubmitBtn = new ViewLoader<Button>(this, R.id.btn_submit);
	private ViewLoader<Button> mCancelBtn = new ViewLoader<Button>(this, R.id.btn_cancel);
	private String mLeftType;
	private String mRightType;
	private FingerTypeChangeListener mFingerTypeChangeListener;
	private FPGalleryView mGalleryView;

	public SimpleReportDlg(Context context) {
		super(context);
		setContentView(R.layout.dlg_pdf);
		// Child is preselected, so isAdultType returns false until the user picks adult.
		mChildRadioBtn.view().setChecked(true);
		mSubmitBtn.view().setOnClickListener(this);
		mCancelBtn.view().setOnClickListener(this);
		ViewUtil.requestFocusOnClick(mLeftTypeTx.view()).setOnClickListener(this);
		ViewUtil.requestFocusOnClick(mRightTypeTx.view()).setOnClickListener(this);
	}

	public void setUser(User user) {
		// finger code 0 belongs to the left hand, 5 to the right hand
		UserFp left = UserFp.findUserFp(user.getUserFps(), 0);
		UserFp right = UserFp.findUserFp(user.getUserFps(), 5);
		// A hand with no matching record shows no text.
		mLeftTypeTx.view().setText(left != null ? left.getType() : null);
		mRightTypeTx.view().setText(right != null ? right.getType() : null);
	}

	public void setFingerTypeChangeListener(FingerTypeChangeListener l) {
		mFingerTypeChangeListener = l;
	}

	public void setFPGalleryView(FPGalleryView galleryView) {
		mGalleryView = galleryView;
	}

	public boolean isAdultType() {
		return mAdultRadioBtn.view().isChecked();
	}

	public String getLeftType() {
		return mLeftType;
	}

	public String getRightType() {
		return mRightType;
	}

	@Override
	public void onClick(final View view) {
		if (ViewUtil.containsChild(view, mLeftTypeTx.view())
				|| ViewUtil.containsChild(view, mRightTypeTx.view())) {
			// The leading null entry lets the user clear a field; its index, 0, is also the
			// fallback preselection.
			final List<String> items = Arrays.asList(null,
					"CPW",
					"CW",
					"DL",
					"LW",
					"PE",
					"PW",
					"RL",
					"RPE",
					"RTA",
					"SA",
					"SW",
					"TA",
					"UL");
			final TextView targetTx;
			// Only a click on the left text view's parent targets the left field; every other
			// matching click targets the right field.
			if (view == mLeftTypeTx.view().getParent()) {
				targetTx = mLeftTypeTx.view();
			} else {
				targetTx = mRightTypeTx.view();
			}
			// The current text is looked up in the list, so "CW" gives 2. Text not in the list
			// gives -1, which is raised to 0 so the blank entry is preselected.
			int index = items.indexOf(targetTx.getText() != null ? targetTx.getText().toString()
					: null);
			index = Math.max(index, 0);
			SelectorDlg.showDlg(mContext, view, mContext.getString(R.string.choose_finger_type),
					items, Arrays.asList(index), false, new DialogCloseListener() {
						@Override
						public void onClose(Dialog dialog, Status status) {
							if (status == Status.Submit) {
								SelectorDlg dlg = (SelectorDlg) dialog;
								// Single mode keeps at most one index, so the first entry is the
								// pick.
								int index = dlg.getSelectedIndexes().get(0);
								targetTx.setText(items.get(index));
								if (mFingerTypeChangeListener != null) {
									int fingerCode = ViewUtil.containsChild(view,
											mLeftTypeTx.view()) ? 0
											: 5;
									mFingerTypeChangeListener.onFingerTypeChange(mGalleryView,
											fingerCode, items.get(index));
								}
							}
						}
					});
		}
		if (view == mSubmitBtn.view()) {
			try {
				// Left is checked before right, so when both fields are empty the toast names the
				// left field. submit runs only after both checks pass.
				mLeftType = StringUtil.checkEmptyAndThrow(mLeftTypeTx.view().getText(),
						mContext.getString(R.string.error_left_finger_type_cannot_empty));
				mRightType = StringUtil.checkEmptyAndThrow(mRightTypeTx.view().getText(),
						mContext.getString(R.string.error_right_finger_type_cannot_empty));
				submit();
			} catch (StringUtil.NullStringException e) {
				Toast.show(mContext, e.getMessage());
			}
		}
		if (view == mCancelBtn.view()) {
			cancel();
		}
	}
}
