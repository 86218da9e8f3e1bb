/*
 * Edits an email address: the stored address is put into the text field when the dialog is built.
 * Submit saves the field's text back and closes only if the text is not empty. An empty field
 * instead opens a warning alert showing the error text and leaves this dialog open.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixdanex.finger.R;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.ViewLoader;

public class EmailSetDlg extends Dialog {

	private ViewLoader<Button> mSubmitBtn = new ViewLoader<Button>(this,
			R.id.btn_submit);
	private ViewLoader<Button> mCancelBtn = new ViewLoader<Button>(this,
			R.id.btn_cancel);
	private ViewLoader<EditText> mEmailTx = new ViewLoader<EditText>(this,
			R.id.email_addr);

	private String mEmail;

	public EmailSetDlg(Context context) {
		super(context);
	}

	/**
	 * Can be called before or after the dialog is shown; the field is updated only when view()
	 * returns a view.
	 */
	public void setEmail(String email) {
		mEmail = email;
		if (mEmailTx.view() != null)
			mEmailTx.view().setText(email);
	}

	/**
	 * Returns the last value set or submitted; text typed before a cancel is not kept.
	 */
	public String getEmail() {
		return mEmail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_email_set);
		mEmailTx.view().setText(mEmail);
		mSubmitBtn.view().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mEmail = StringUtil.checkEmptyAndThrow(mEmailTx.view()
							.getText(),
							getContext().getString(
									R.string.error_email_address_cannot_null));
					submit();
				} catch (StringUtil.NullStringException e) {
					AlertDlg.build(mContext)
							.setNewTitle(
									getContext().getString(R.string.warning))
							.setPositiveTx(
									getContext().getString(R.string.submit))
							.setMessage(e.getMessage()).show();
				}
			}
		});
		mCancelBtn.view().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
