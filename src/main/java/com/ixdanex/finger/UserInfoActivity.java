/*
 * Form for adding a new user or editing an existing one, chosen by whether a uuid extra was
 * passed. In edit mode, once the database service is ready, mLoadUserTask queries the user and
 * mSetUserTask copies its fields into the text views, splitting the stored name at '·' and showing
 * the birthday as yyyyMMdd. doSubmit copies the views back into mUser, checks the required fields
 * and the birthday's shape, joins the name and converts the birthday to yyyy-MM-dd before
 * mSaveUserTask stores it. A successful save finishes with an OK result. Leaving by cancel or back
 * asks for confirmation first.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdanex.finger.dlg.AlertDlg;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public class UserInfoActivity extends BaseActivity {

	/**
	 * Null until a user is loaded or the first submit; doSubmit reuses it, so an edited user keeps
	 * its uuid and create date.
	 */
	private User mUser;
	private boolean mIsModify;
	private String mUuid;// 用户uuid

	private ViewLoader<TextView> mHeadTitleTx = new ViewLoader<TextView>(this,
			R.id.head_title);
	private ViewLoader<View> mMenuBtn = new ViewLoader<View>(this,
			R.id.head_menu_btn);

	private ViewLoader<TextView> mBirthdayTx = new ViewLoader<TextView>(this,
			R.id.userinfo_birthday);
	private ViewLoader<TextView> mSexTx = new ViewLoader<TextView>(this,
			R.id.userinfo_sex);
	private ViewLoader<TextView> mBloodTx = new ViewLoader<TextView>(this,
			R.id.userinfo_blood);
	private ViewLoader<TextView> mCountryTx = new ViewLoader<TextView>(this,
			R.id.userinfo_country);
	private ViewLoader<TextView> mGraduationTx = new ViewLoader<TextView>(this,
			R.id.userinfo_graduation_date);
	private ViewLoader<TextView> mDegreeTx = new ViewLoader<TextView>(this,
			R.id.userinfo_degree);
	private ViewLoader<TextView> mHobbyTx = new ViewLoader<TextView>(this,
			R.id.userinfo_hobby);
	private ViewLoader<TextView> mFirstNameTx = new ViewLoader<TextView>(this,
			R.id.userinfo_firstname);
	private ViewLoader<TextView> mLastNameTx = new ViewLoader<TextView>(this,
			R.id.userinfo_lastname);
	private ViewLoader<TextView> mCertificateTx = new ViewLoader<TextView>(
			this, R.id.userinfo_certificate);
	private ViewLoader<TextView> mPhoneTx = new ViewLoader<TextView>(this,
			R.id.userinfo_phone);
	private ViewLoader<TextView> mEmailTx = new ViewLoader<TextView>(this,
			R.id.userinfo_email);
	private ViewLoader<TextView> mGuardianTx = new ViewLoader<TextView>(this,
			R.id.userinfo_guardian);
	private ViewLoader<TextView> mIntroducerTx = new ViewLoader<TextView>(this,
			R.id.userinfo_intro);
	private ViewLoader<TextView> mAddressTx = new ViewLoader<TextView>(this,
			R.id.userinfo_addr);
	private ViewLoader<TextView> mPostalcodeTx = new ViewLoader<TextView>(this,
			R.id.userinfo_postalcode);
	private ViewLoader<TextView> mSchoolTx = new ViewLoader<TextView>(this,
			R.id.userinfo_school);
	private ViewLoader<TextView> mMajorTx = new ViewLoader<TextView>(this,
			R.id.userinfo_major);
	private ViewLoader<Button> mSubmitBtn = new ViewLoader<Button>(this,
			R.id.btn_submit);
	private ViewLoader<Button> mCancelBtn = new ViewLoader<Button>(this,
			R.id.btn_cancel);

	/**
	 * Pass a null uuid to add a user; any non-null uuid opens the form in edit mode for that user.
	 */
	public static void start(Activity activity, int requestId, String uuid) {
		Intent i = new Intent(activity, UserInfoActivity.class);
		i.putExtra("arg0", uuid);
		activity.startActivityForResult(i, requestId);
	}

	@Override
	protected void readExtra() {
		mUuid = getIntent().getStringExtra("arg0");
		mIsModify = mUuid != null;
		if (mIsModify) {
			mHeadTitleTx.view().setText(R.string.update_info);
		} else {
			mHeadTitleTx.view().setText(R.string.add_user);
		}
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_userinfo);
		mMenuBtn.view().setVisibility(View.GONE);
	}

	/**
	 * 当用户点击Label时，让所对应的Edit获得焦点
	 * 
	 * @param view
	 */
	private void setRequestFocusOnClick(final View view) {
		// Assumes each field sits inside a ViewGroup row; clicking anywhere on that row moves
		// focus to the field.
		ViewGroup layout = (ViewGroup) view.getParent();
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.requestFocus();
			}
		});
	}

	@Override
	protected void registerListener() {
		// The sex, blood type, country, graduation date, degree and hobby rows get no focus
		// handler.
		setRequestFocusOnClick(mBirthdayTx.view());
		setRequestFocusOnClick(mFirstNameTx.view());
		setRequestFocusOnClick(mLastNameTx.view());
		setRequestFocusOnClick(mCertificateTx.view());
		setRequestFocusOnClick(mPhoneTx.view());
		setRequestFocusOnClick(mEmailTx.view());
		setRequestFocusOnClick(mGuardianTx.view());
		setRequestFocusOnClick(mIntroducerTx.view());
		setRequestFocusOnClick(mAddressTx.view());
		setRequestFocusOnClick(mPostalcodeTx.view());
		setRequestFocusOnClick(mSchoolTx.view());
		setRequestFocusOnClick(mMajorTx.view());

		mSubmitBtn.view().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});

		mCancelBtn.view().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitNotSave();
			}
		});
	}

	@Override
	protected void DbServiceHandler(boolean success) {
		// Add mode has nothing to load, so only edit mode queries the database.
		if (success && mIsModify) {
			mProcessTaskPool.post(mLoadUserTask, true, false, mUuid);
		}
	}

	private RefreshTask mSaveCompleteTask = new RefreshTask() {
		@Override
		public void run(Object... params) {
			Toast.show(mContext, R.string.add_user_success);

			finishOnOK();
		}
	};

	private ProcessTask mSaveUserTask = new ProcessTask() {
		@Override
		public void run(Object... params) {
			final User user = (User) params[0];

			try {
				// New and edited users both go through saveUser; on failure the form stays open so
				// the user can retry.
				mDbService.saveUser(user);
				mRefreshTaskPool.refresh(mSaveCompleteTask);
			} catch (Exception ex) {
				logger.e(ex, "save failed");

				Toast.show(mContext, R.string.error_saving_user_error);
			}
		}

	};

	private ProcessTask mLoadUserTask = new ProcessTask() {

		@Override
		public void run(Object... params) {
			String uuid = (String) params[0];

			try {
				User user = mDbService.queryUserWithFingerprints(uuid);

				// The loaded user is handed to mSetUserTask rather than applied here, so view
				// updates go through the refresh pool.
				mRefreshTaskPool.refresh(mSetUserTask, user);
			} catch (Exception ex) {
				logger.e(ex, "加载用户信息失败");

				Toast.show(mContext, "加载用户信息失败");
			}
		}

	};

	private RefreshTask mSetUserTask = new RefreshTask() {

		@Override
		public void run(Object... params) {
			mUser = (User) params[0];
			// The stored birthday is in yyyy-MM-dd form, so dateConvert turns it into the yyyyMMdd
			// form the form expects, e.g. 2001-02-03 becomes 20010203.
			mBirthdayTx.view().setText(dateConvert(mUser.getBirthday()));
			mSexTx.view().setText(mUser.getSex());
			mBloodTx.view().setText(mUser.getBloodType());
			mCountryTx.view().setText(mUser.getCountry());
			mGraduationTx.view().setText(mUser.getGraduation_date());
			mGuardianTx.view().setText(mUser.getGuardian());
			mDegreeTx.view().setText(mUser.getDegree());
			mHobbyTx.view().setText(mUser.getHobby());
			if (StringUtil.isNullOrEmpty(mUser.getName())) {
				mFirstNameTx.view().setText("");
				mLastNameTx.view().setText("");
			} else {
				// Splits at the first '·', so 'A·B·C' gives first name 'A' and last name 'B·C'; a
				// name without '·' goes wholly into the first-name field.
				int pos = mUser.getName().indexOf("·");// 分离姓名
				if (pos == -1) {
					mFirstNameTx.view().setText(mUser.getName());
					mLastNameTx.view().setText("");
				} else {
					mFirstNameTx.view().setText(
							mUser.getName().substring(0, pos));
					mLastNameTx.view().setText(
							mUser.getName().substring(pos + 1));
				}
			}
			mCertificateTx.view().setText(mUser.getCertificate());
			mPhoneTx.view().setText(mUser.getPhonenum());
			mEmailTx.view().setText(mUser.getEmail());
			mIntroducerTx.view().setText(mUser.getIntroducer());
			mAddressTx.view().setText(mUser.getAddress());
			mPostalcodeTx.view().setText(mUser.getPostalcode());
			mSchoolTx.view().setText(mUser.getSchool());
			mMajorTx.view().setText(mUser.getMajor());
		}

	};

	private void exitNotSave() {
		AlertDlg dlg = AlertDlg.build(this);

		dlg.setNewTitle(R.string.warning).setMessage(R.string.give_up)
				.setPositiveTx(R.string.submit).setNegativeTx(R.string.cancel);
		dlg.setDialogCloseListener(new DialogCloseListener() {

			@Override
			public void onClose(Dialog dlg, Status status) {
				if (status == Status.Submit) {
					finishOnCancel();
				}
			}

		});
		dlg.show();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation as the cancel button instead of closing at once.
		exitNotSave();
	}

	// 不考虑去掉首尾的空白字符
	private <T extends TextView> String getString(ViewLoader<T> view) {
		CharSequence tx = view.view().getText();

		// Empty text becomes null, so checkEmptyAndThrow and the stored user treat blank fields
		// alike.
		return StringUtil.isNullOrEmpty(tx) ? null : tx.toString();
	}

	private void doSubmit() {
		logger.i("doSubmit");

		// A fresh user gets a random uuid here; an edited user keeps the one it was loaded with.
		if (mUser == null) {
			mUser = new User();
			mUser.setUuid(UUID.randomUUID().toString());
		}

		// Set once: a loaded user that already has a create date keeps it, so only new users get
		// today's date.
		if (mUser.getCreateDate() == null) {
			mUser.setCreateDate(DateFormat.format("yyyy-MM-dd", new Date())
					.toString());
		}

		// Fields are copied into mUser before validation, so a failed check leaves the typed
		// values in mUser; the next submit overwrites them.
		mUser.setBirthday(getString(mBirthdayTx));
		mUser.setSex(getString(mSexTx));
		mUser.setBloodType(getString(mBloodTx));
		mUser.setCountry(getString(mCountryTx));
		mUser.setGraduation_date(getString(mGraduationTx));
		mUser.setGuardian(getString(mGuardianTx));
		mUser.setDegree(getString(mDegreeTx));
		mUser.setHobby(getString(mHobbyTx));

		String firstname = getString(mFirstNameTx);
		String lastname = getString(mLastNameTx);

		mUser.setCertificate(getString(mCertificateTx));
		mUser.setPhonenum(getString(mPhoneTx));
		mUser.setEmail(getString(mEmailTx));
		mUser.setIntroducer(getString(mIntroducerTx));
		mUser.setAddress(getString(mAddressTx));
		mUser.setPostalcode(getString(mPostalcodeTx));
		mUser.setSchool(getString(mSchoolTx));
		mUser.setMajor(getString(mMajorTx));

		try {
			// These getString calls take a resource id and resolve the Activity's string, unlike
			// the ViewLoader overload above. The first empty field stops the chain, and its
			// message is shown.
			StringUtil.checkEmptyAndThrow(firstname,
					getString(R.string.user_name_cannot_null));
			StringUtil.checkEmptyAndThrow(lastname,
					getString(R.string.user_name_cannot_null));
			StringUtil.checkEmptyAndThrow(mUser.getSex(),
					getString(R.string.user_sex_cannot_null));
			StringUtil.checkEmptyAndThrow(mUser.getBirthday(),
					getString(R.string.user_birthday_cannot_null));
			StringUtil.checkEmptyAndThrow(mUser.getPhonenum(),
					getString(R.string.user_phone_number_cannot_null));
			StringUtil.checkEmptyAndThrow(mUser.getEmail(),
					getString(R.string.user_email_cannot_null));
		} catch (StringUtil.NullStringException ex) {
			Toast.show(mContext, ex.getMessage());
			return;
		}

		// Stored as first·last, the form that mSetUserTask splits again on load.
		mUser.setName(firstname + "·" + lastname);

		boolean okBirthday = true;
		String birthday = mUser.getBirthday();
		// Checks only the shape of yyyyMMdd: first digit 1 or 2, month starting 0 or 1, day
		// starting 0 to 3. So 19991231 passes and 1999-12-31 does not.
		Pattern birthdayRegex = Pattern
				.compile("^[1-2][0-9]{3}[0-1][0-9][0-3][0-9]$");
		okBirthday = birthdayRegex.matcher(birthday).matches();

		if (!okBirthday) {
			Toast.show(mContext, R.string.birthday_format_wrong);
			return;
		}

		// The input has no '-' here, so dateConvert yields yyyy-MM-dd, e.g. 19991231 becomes
		// 1999-12-31.
		String formatDate = dateConvert(birthday);
		mUser.setBirthday(formatDate);

		mProcessTaskPool.post(mSaveUserTask, true, false, mUser);
	}

	/**
	 * yyyyMMdd与yyyy-MM-dd格式互相转换，空串返回null.
	 * 
	 * @param date
	 * @return
	 */
	private String dateConvert(String date) {
		String returnDate = null;
		// The empty branch leaves returnDate null. The offsets assume exactly yyyy-MM-dd or
		// yyyyMMdd, and the dash test picks the direction.
		if (StringUtil.isNullOrEmpty(date)) {

		} else if (date.contains("-")) {
			returnDate = date.substring(0, 4) + date.substring(5, 7)
					+ date.substring(8);
		} else {
			returnDate = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
					+ date.substring(6);
		}

		return returnDate;
	}
}
