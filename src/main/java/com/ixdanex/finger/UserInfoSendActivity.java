/*
 * Emails the users listed in the adapter from a background task, started when the inherited submit
 * flow calls startBackground. The task builds the recipient list from AppConfig, then stamps each
 * unsent user with the proxy details and today's request time. It sends each such user and marks
 * its row checked. A final message is shown through mShowDownTask.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.text.format.DateFormat;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.ErrorDlgUtil;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.pool.task.ProcessTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发送邮件
 */
public class UserInfoSendActivity extends AbsUsersInfoActivity {

	public static void start(Activity activity, int requestCode,
			ArrayList<String> uuids, int urgent, String reportType,
			String attachInfo) {
		start(UserInfoSendActivity.class, activity, requestCode, uuids, urgent,
				reportType, attachInfo);
	}

	private ProcessTask mSendingTask = new ProcessTask() {
		@SuppressWarnings("unchecked")
		public void run(Object... params) {
			Adapter adapter = (Adapter) params[0];
			List<CheckableModel<User>> stdItems = adapter.getUsers();
			List<String> toAddresses = new ArrayList<String>();

			// 是否发送给厂商客服
			if (AppConfig.getSendToDnzk()) {
				toAddresses.add("support@vendor.example");
			}
			// 各经销代理商自己配置的邮箱
			toAddresses.add(AppConfig.getEmail());

			try {
				for (CheckableModel<User> item : stdItems) {
					// A checked row has already been sent, so a retry after a failure resends only
					// the rows still unchecked.
					if (item.isChecked()) {
						continue;
					}

					User user = item.getModel();
					
					user.setProxyId(AppConfig.getProxyId());
					user.setProxyName(AppConfig.getProxyName());
					user.setProxyPhonenum(AppConfig.getProxyPhonenum());
					user.getReportReq().setReq_time(
							DateFormat.format("yyyy-MM-dd", new Date())
									.toString());
					mDbService.sendUser(mContext, user, toAddresses);
					
					
					// Marked only after sendUser returns; an exception stops the loop and leaves
					// the remaining rows unchecked for the next attempt.
					item.setChecked(true);

					notifyDataSetChanged();
				}

				mRefreshTaskPool.refresh(mShowDownTask,
						mContext.getString(R.string.send_email_success));
			} catch (Exception ex) {
				logger.e(ex, "sending email failed");

				ErrorDlgUtil.showError(mContext, ex,
						mContext.getString(R.string.send_email_failed));
			}
		}
	};

	@Override
	protected void initContentView() {
		super.initContentView();
		mHeadTitle.view().setText(R.string.send_email);
	}

	@Override
	public void executeSubmit() {
		showSetting();
	}

	@Override
	public void startBackground() {
		// The adapter travels as the task's first parameter, which mSendingTask casts back to read
		// the users.
		mProcessTaskPool.post(mSendingTask, true, true, mAdapter);
	}
}
