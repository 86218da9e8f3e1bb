/*
 * Shows a titled message with up to two buttons, configured through chained setters on an instance
 * from build() and rendered once in onCreate. Each text left null hides its widget, so callers
 * choose which parts appear by which setters they call. The positive button submits, and the
 * negative button or back key cancels; the base class turns either into a Submit or Cancel close
 * report.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdanex.finger.R;

public class AlertDlg extends Dialog implements View.OnClickListener {

	private CharSequence title;
	private CharSequence msg;
	private CharSequence positive;
	private CharSequence negative;
	private TextView title_tx;
	private TextView msg_tx;
	private Button positive_btn;
	private Button negative_btn;

	/**
	 * Private so that instances come only from build().
	 */
	private AlertDlg(Context context) {
		super(context);
	}

	/**
	 * The fields are read only here, so setters called after the dialog is first shown do not
	 * change the displayed text.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_alert);
		title_tx = (TextView) findViewById(R.id.title_tx);
		msg_tx = (TextView) findViewById(R.id.msg_tx);
		positive_btn = (Button) findViewById(R.id.btn_submit);
		negative_btn = (Button) findViewById(R.id.btn_cancel);
		if (title != null) {
			title_tx.setText(title);
		} else {
			title_tx.setVisibility(View.GONE);
		}

		if (msg != null) {
			// Long messages are cut to their first 100 characters plus an ellipsis; for example, a
			// 150-character message shows characters 0 to 99 followed by "...".
			if (msg.length() > 100) {
				msg_tx.setText(msg.subSequence(0, 100) + "...");
			} else
				msg_tx.setText(msg);
		} else
			msg_tx.setVisibility(View.GONE);

		if (positive != null) {
			positive_btn.setText(positive);
			positive_btn.setOnClickListener(this);
		} else {
			positive_btn.setVisibility(View.GONE);
		}
		if (negative != null) {
			negative_btn.setText(negative);
			negative_btn.setOnClickListener(this);
		} else
			negative_btn.setVisibility(View.GONE);
	}

	public static AlertDlg build(Context context) {
		return new AlertDlg(context);
	}

	public AlertDlg setNewTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public AlertDlg setNewTitle(int resid) {
		// Resource overloads resolve the id through the context passed to the constructor and
		// delegate to the text setter.
		return setNewTitle(mContext.getString(resid));
	}

	public AlertDlg setMessage(CharSequence msg) {
		this.msg = msg;
		return this;
	}

	public AlertDlg setMessage(int resid) {
		return setMessage(mContext.getString(resid));
	}

	public AlertDlg setPositiveTx(CharSequence positive) {
		this.positive = positive;
		return this;
	}

	public AlertDlg setPositiveTx(int resid) {
		return setPositiveTx(mContext.getString(resid));
	}

	public AlertDlg setNegativeTx(CharSequence negative) {
		this.negative = negative;
		return this;
	}

	public AlertDlg setNegativeTx(int resid) {
		return setNegativeTx(mContext.getString(resid));
	}

	@Override
	public void onClick(View v) {
		if (v == positive_btn) {
			submit();
		} else if (v == negative_btn) {
			cancel();
		}
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

}
