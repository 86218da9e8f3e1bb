/*
 * Presents a menu whose entries are switched on by a bit mask: each constant is a distinct power
 * of two, and an entry is visible only when its bit is set in the mask given to setFlag. onCreate
 * binds every entry view to its constant in a lookup map. One shared click handler maps the tapped
 * view back to its constant, passes it to the registered listener and closes the menu. setFlag
 * must be called before the dialog is first shown, because visibility is decided when the layout
 * is built.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ixdanex.finger.R;

import java.util.HashMap;
import java.util.Map;

public class DefaultMenuDlg extends Dialog {
	public final static int ADD_USER = 1;
	public final static int ADD_USER_BY_QR = 2;
	public final static int DEL_USER = 4;
	public final static int UPDATE_USER = 8;
	public final static int READ_REMOTE_USER = 16;
	public final static int SHOW_USER_QR = 32;
	public final static int SEND_EMAIL = 64;
	public final static int SYSTEM_SETTING = 128;
	public final static int PREVIEW = 256;
	public final static int SIMPLE_REPORT = 512;
	public final static int SAVE_DATA = 1024;
	/**
	 * Bit mask of entries to show; for example, ADD_USER | DEL_USER = 5 shows just those two
	 * entries.
	 */
	private int mFlag;

	private View addUser;
	private View addUserByQr;
	private View delUser;
	private View updateUser;
	private View readRemoteUser;
	private View showUserQr;
	private View sendEmail;
	private View systemSetting;
	private View preview;
	private View simpleReport;
	private View saveData;

	private OnMenuClickListener mOnMenuClickListener;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnMenuClickListener != null) {
				// Every view using this handler was put in the map by findViewAndBind, so the
				// lookup finds its constant.
				int flag = __flagsMap__.get(v);
				mOnMenuClickListener.OnMenuClick(DefaultMenuDlg.this, flag);
			}
			// The menu closes on any tap, with or without a listener; because this dialog never
			// calls submit, a close listener receives Cancel.
			dismiss();
		}
	};
	public DefaultMenuDlg(Context context) {
		super(context);
		setCancelable(true);
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	private Map<View, Integer> __flagsMap__ = new HashMap<View, Integer>();

	private View findViewAndBind(int flag, int resid) {
		View view = findViewById(resid);
		__flagsMap__.put(view, flag);
		if ((mFlag & flag) == 0)
			view.setVisibility(View.GONE);
		else
			view.setVisibility(View.VISIBLE);
		view.setOnClickListener(mOnClickListener);
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_default_menu);
		addUser = findViewAndBind(ADD_USER, R.id.default_menu_add_user);
		addUserByQr = findViewAndBind(ADD_USER_BY_QR,
				R.id.default_menu_add_user_by_qr);
		delUser = findViewAndBind(DEL_USER, R.id.default_menu_del_user);
		updateUser = findViewAndBind(UPDATE_USER, R.id.default_menu_update_user);
		readRemoteUser = findViewAndBind(READ_REMOTE_USER,
				R.id.default_menu_read_remote_user);
		showUserQr = findViewAndBind(SHOW_USER_QR,
				R.id.default_menu_show_user_qr);
		sendEmail = findViewAndBind(SEND_EMAIL, R.id.default_menu_send_email);
		systemSetting = findViewAndBind(SYSTEM_SETTING,
				R.id.default_menu_system_setting);
		preview = findViewAndBind(PREVIEW, R.id.default_menu_preview);
		simpleReport = findViewAndBind(SIMPLE_REPORT,
				R.id.default_menu_simple_report);
		saveData = findViewAndBind(SAVE_DATA, R.id.default_menu_save_data);
		// These three entries stay hidden whatever the mask says, because they are hidden after
		// the mask-based visibility has been applied.
		addUserByQr.setVisibility(View.GONE);
		readRemoteUser.setVisibility(View.GONE);
		showUserQr.setVisibility(View.GONE);

		setTitle(getContext().getString(R.string.menus));
	}

	public void setOnMenuClickListener(OnMenuClickListener l) {
		mOnMenuClickListener = l;
	}

	public static interface OnMenuClickListener {
		public void OnMenuClick(DefaultMenuDlg dlg, int flag);
	}
}
