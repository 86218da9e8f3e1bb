/*
 * Edits a report request's type, urgency and attached note. setReportReq stores the request,
 * creating and initialising a new one when given null. It fills the views only after onCreate has
 * run, which is why onCreate calls it again with the stored request. The type is picked from a
 * selector that shows display values, while the matching key is what gets saved. getReportReq
 * copies the current view state back into the same request object and returns it.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdanex.finger.R;
import com.ixdanex.finger.model.ReportReq;
import com.ixdanex.finger.util.ReportTypeUtil;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.ViewLoader;

import java.util.Arrays;
import java.util.List;

public class ReportReqUpdateDlg extends Dialog {
	private ViewLoader<TextView> mReportTypeTx = new ViewLoader<TextView>(this,
			R.id.report_type);
	private ViewLoader<RadioButton> mUrgent0RadioBtn = new ViewLoader<RadioButton>(
			this, R.id.checkbox_urgent_0);
	private ViewLoader<RadioButton> mUrgent24RadioBtn = new ViewLoader<RadioButton>(
			this, R.id.checkbox_urgent_24);
	private ViewLoader<RadioButton> mUrgent72RadioBtn = new ViewLoader<RadioButton>(
			this, R.id.checkbox_urgent_72);
	private ViewLoader<TextView> mAttachInfoTx = new ViewLoader<TextView>(this,
			R.id.attach_info);

	private ViewLoader<Button> mSubmitBtn = new ViewLoader<Button>(this,
			R.id.btn_submit);
	private ViewLoader<Button> mCancelBtn = new ViewLoader<Button>(this,
			R.id.btn_cancel);

	private ReportReq mReportReq;
	/**
	 * Key of the chosen report type, kept apart from the displayed value.
	 */
	private String mTypeString;

	public ReportReqUpdateDlg(Context context) {
		super(context);
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_report_req_update);
		mReportTypeTx.view().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<String> keys = ReportTypeUtil.getKeys(mContext);
				final List<String> values = ReportTypeUtil.getValues(mContext);
				// Keys and values are read as parallel lists, so the current key's position
				// preselects the same row; an unknown key gives -1 and no preselection.
				int index = keys.indexOf(mTypeString);
				List<Integer> indexes = null;
				if (index != -1) {
					indexes = Arrays.asList(index);
				}
				SelectorDlg.showDlg(mContext, mReportTypeTx.view(),
						mContext.getString(R.string.choose_report_type),
						values, indexes, false,
						new DialogCloseListener() {

							@Override
							public void onClose(Dialog dialog, Status status) {
								if (status == Status.Submit) {
									SelectorDlg dlg = (SelectorDlg) dialog;
									// The first selected index is taken as the chosen row; for
									// example, row 2 stores keys[2] and shows values[2].
									int index = dlg.getSelectedIndexes().get(0);
									mTypeString = keys.get(index);
									mReportTypeTx.view().setText(
											values.get(index));
								}
							}
						});
			}
		});
		mCancelBtn.view().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		mSubmitBtn.view().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// The views exist now, so this pass copies the stored request into them.
		setReportReq(mReportReq);
	}

	public void setReportReq(ReportReq req) {
		mReportReq = req;
		if (mReportReq == null) {
			mReportReq = new ReportReq();
			ReportReq.initObject(mContext, mReportReq);
		}
		mTypeString = mReportReq.getType();
		if (mCreated) {
			String type = ReportTypeUtil.getValue(mContext, mTypeString);
			mReportTypeTx.view().setText(type);
			int urgent = mReportReq.getUrgent_hour();
			// Only 0, 24 and 72 hours have buttons; any other value leaves the radio buttons as
			// the layout set them.
			switch (urgent) {
			case 0:
				mUrgent0RadioBtn.view().setChecked(true);
				break;
			case 24:
				mUrgent24RadioBtn.view().setChecked(true);
				break;
			case 72:
				mUrgent72RadioBtn.view().setChecked(true);
				break;
			}
			mAttachInfoTx.view().setText(mReportReq.getAttach_info());
		}
	}

	/**
	 * Reads the views, so call it only after the dialog has been created; it changes and returns
	 * the request passed to setReportReq, not a copy.
	 */
	public ReportReq getReportReq() {
		mReportReq.setAttach_info(StringUtil.toString(mAttachInfoTx.view()
				.getText()));
		mReportReq.setType(mTypeString);
		mReportReq.setUrgent_hour(getUrgent());
		return mReportReq;
	}

	/**
	 * With no button checked, the urgency falls back to 0 hours.
	 */
	private int getUrgent() {
		if (mUrgent0RadioBtn.view().isChecked())
			return 0;
		else if (mUrgent24RadioBtn.view().isChecked())
			return 24;
		else if (mUrgent72RadioBtn.view().isChecked())
			return 72;
		else
			return 0;
	}
}
