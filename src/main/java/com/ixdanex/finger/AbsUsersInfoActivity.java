/*
 * Base screen that shows the users named by uuids and lets each user's report request be edited
 * before subclasses submit them. start() packs the uuids and the defaults into extras that
 * readExtra reads back. When the DB service connects, mLoadUserTask runs on the process pool: it
 * queries users, gives each one a fresh default ReportReq, wraps them as unchecked CheckableModels
 * and hands the list to mSetUserTask through the refresh pool, which fills the adapter. Submit
 * calls the subclass's executeSubmit until a subclass refreshes mShowDownTask, which sets mIsDone
 * and turns the button into a back button that finishes with OK.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdanex.finger.dlg.AlertDlg;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.dlg.ReportReqUpdateDlg;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.ReportReq;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.ReportTypeUtil;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsUsersInfoActivity extends BaseActivity {

    /**
     * Lets onActivityResult recognise the return from SettingsActivity started by showSetting.
     */
    private static final int REQUEST_CODE_SHOW_SETTING = 18;

    // IntentData
    protected List<String> mUuids;

    /**
     * Defaults to 0 when the extra is missing and is copied into every default ReportReq as its
     * urgent hours.
     */
    protected int mUrgent;

    /**
     * Null means getDefaultReportReq falls back to the first report type key.
     */
    protected String mReportType;

    protected String mAttachInfo;

    // Views
    protected Adapter mAdapter = new Adapter();
    /**
     * These loaders are read through view() only from initContentView onward, after setContentView
     * has set the layout.
     */
    protected ViewLoader<TextView> mHeadTitle = new ViewLoader<>(this, R.id.head_title);
    protected ViewLoader<ListView> mListView = new ViewLoader<>(this, R.id.userinfo_send_listview);
    protected ViewLoader<Button> mSubmitBtn = new ViewLoader<>(this, R.id.btn_submit);
    protected ViewLoader<Button> mCancelBtn = new ViewLoader<>(this, R.id.btn_cancel);

    // Task
    protected ProcessTask mLoadUserTask = new ProcessTask() {
        @Override
        @SuppressWarnings("unchecked")
        public void run(Object... objs) {
            // objs[0] is the mUuids list passed in by DbServiceHandler.
            List<String> uuids = (List<String>) objs[0];
            try {
                // The defaults are set on the User objects before wrapping, so every row already
                // has a ReportReq when the adapter binds it. A failure leaves the list as it was
                // and only logs and shows a toast.
                List<User> users = mDbService.queryUserWithFingerprints(uuids);
                setDefaultReportReq(users);
                List<CheckableModel<User>> items = convertToCheckable(users);
                // The adapter is changed only inside mSetUserTask, run through the refresh pool,
                // not from this process-pool task.
                mRefreshTaskPool.refresh(mSetUserTask, items);
            } catch (Exception e) {
                logger.i(e, "加载用户失败");
                Toast.show(mContext, "加载用户失败");
            }
        }
    };

    protected RefreshTask mSetUserTask = new RefreshTask() {
        @Override
        @SuppressWarnings("unchecked")
        public void run(Object... objs) {
            // objs[0] is the CheckableModel list built by mLoadUserTask.
            List<CheckableModel<User>> users = (List<CheckableModel<User>>) objs[0];
            mAdapter.setUsers(users);
        }
    };

    protected RefreshTask mNotifyChangeTask = new RefreshTask() {
        @Override
        public void run(Object... objs) {
            mAdapter.notifyDataSetChanged();
        }
    };

    protected RefreshTask mShowDownTask = new RefreshTask() {
        @Override
        public void run(Object... objs) {
            // Subclasses pass the message to show as the only argument when they refresh this task
            // after a submit finishes.
            String msg = (String) objs[0];
            mCancelBtn.view().setVisibility(View.INVISIBLE);
            mSubmitBtn.view().setText(R.string.back);
            mIsDone = true;
            Toast.show(mContext, msg);
        }
    };

    /**
     * Once true, the submit button finishes the screen instead of submitting again.
     */
    protected boolean mIsDone;

    /**
     * The keys arg0 to arg3 must match those read in readExtra; all four are always set here, so
     * getExtras() is non-null for activities started this way.
     */
    protected static void start(
        Class<? extends AbsUsersInfoActivity> cls,
        Activity activity,
        int request,
        ArrayList<String> uuids,
        int urgent,
        String reportType,
        String attachInfo) {
        Intent intent = new Intent(activity, cls);
        intent.putStringArrayListExtra("arg0", uuids);
        intent.putExtra("arg1", urgent);
        intent.putExtra("arg2", reportType);
        intent.putExtra("arg3", attachInfo);
        activity.startActivityForResult(intent, request);
    }

    @Override
    protected void readExtra() {
        this.mUuids = getIntent().getStringArrayListExtra("arg0");
        // Missing values fall back to 0 and null, which getDefaultReportReq then turns into its
        // defaults.
        this.mUrgent = getIntent().getExtras().getInt("arg1", 0);
        this.mReportType = getIntent().getExtras().getString("arg2", null);
        this.mAttachInfo = getIntent().getExtras().getString("arg3", null);
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_userinfo_send);
        mListView.view().setAdapter(mAdapter);
    }

    @Override
    protected void registerListener() {

        mListView.view().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag was attached in Adapter.getView and its mUser is rebound on every bind,
                // so it always points at the row that was clicked.
                final Adapter adapter = (Adapter) parent.getAdapter();
                final ViewTag tag = (ViewTag) view.getTag();
                ReportReqUpdateDlg updateDlg = new ReportReqUpdateDlg(mContext);
                updateDlg.setReportReq(tag.mUser.getModel().getReportReq());
                updateDlg.setDialogCloseListener(new DialogCloseListener() {
                    @Override
                    public void onClose(Dialog dlg, Status status) {
                        // Only a Submit close writes the edited request back; any other close
                        // status leaves the model untouched.
                        if (status == Status.Submit) {
                            ReportReqUpdateDlg updateDlg = (ReportReqUpdateDlg) dlg;
                            ReportReq req = updateDlg.getReportReq();
                            tag.mUser.getModel().setReportReq(req);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                updateDlg.show();
            }
        });

        // 提交按钮
        mSubmitBtn.view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the work is done this submits; after mShowDownTask has run, the same
                // button returns OK.
                if (mIsDone)
                    finishOnOK();
                else
                    executeSubmit();

            }
        });

        // 取消按钮
        mCancelBtn.view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnCancel();
            }
        });
    }

    /**
     * Called after the user confirms the dialog shown on return from the settings screen.
     */
    public abstract void startBackground();

    public abstract void executeSubmit();

    /**
     * FROM tells SettingsActivity which screen opened it.
     */
    public void showSetting() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(SettingsActivity.FROM, getClass().getName());
        startActivityForResult(intent, REQUEST_CODE_SHOW_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the confirm dialog appears however the settings
        // screen was closed, including on cancel.
        switch (requestCode) {
            case REQUEST_CODE_SHOW_SETTING:
                AlertDlg alertDlg = AlertDlg.build(this);
                alertDlg.setNewTitle(R.string.send_or_not);
                alertDlg.setNegativeTx(R.string.cancel);
                alertDlg.setPositiveTx(R.string.submit);
                alertDlg.setDialogCloseListener(new DialogCloseListener() {
                    @Override
                    public void onClose(Dialog dlg, Status status) {
                        if (status == Status.Submit)
                            startBackground();
                    }
                });
                alertDlg.show();
                break;
        }
    }

    @Override
    protected void DbServiceHandler(boolean isConnect) {
        // Users are loaded only on connect, and the uuids from the intent go in as the task's
        // single argument.
        if (isConnect)
            this.mProcessTaskPool.post(this.mLoadUserTask, true, false, this.mUuids);
    }

    /**
     * Lets subclasses redraw the list after changing models, going through the refresh pool
     * instead of touching the adapter directly.
     */
    protected void notifyDataSetChanged() {
        this.mRefreshTaskPool.refresh(this.mNotifyChangeTask);
    }

    /* For private */

    private List<CheckableModel<User>> convertToCheckable(List<User> users) {
        List<CheckableModel<User>> checkables = new ArrayList<>();
        // Every row starts unchecked, so it is drawn with the yellow background until something
        // checks it.
        for (User user : users)
            checkables.add(new CheckableModel<User>(user, false));
        return checkables;
    }

    private void setDefaultReportReq(List<User> users) {
        for (User user : users) {
            // Each user gets its own new ReportReq, so editing one row in the dialog does not
            // change the others.
            user.setReportReq(getDefaultReportReq());
        }
    }

    private ReportReq getDefaultReportReq() {
        ReportReq req = new ReportReq();
        // If mReportType is null and getKeys returns an empty list, get(0) throws; inside
        // mLoadUserTask that ends up as the load-failure toast.
        req.setType(mReportType == null ? ReportTypeUtil.getKeys(this.mContext).get(0) : mReportType);
        req.setUrgent_hour(mUrgent);
        // A null attach info becomes an empty string, so the row's text view never receives null.
        req.setAttach_info(mAttachInfo == null ? "" : mAttachInfo);
        return req;
    }

    /* For private end */

    /* For private Class */

    static class ViewTag {
        /**
         * Holds one row's views so a recycled row is not searched again; mUser is reset on every
         * bind.
         */
        TextView    mUsername;
        TextView    mUrgent;
        TextView    mReportType;
        TextView    mAttachView;
        CheckableModel<User>    mUser;
    }

    static class Adapter extends BaseAdapter {
        private List<CheckableModel<User>>  mUsers = new ArrayList<>();

        public void setUsers(List<CheckableModel<User>> users) {
            // A null list becomes an empty one so getCount never fails; a non-null list is kept by
            // reference, not copied.
            this.mUsers = users == null ? new ArrayList<CheckableModel<User>>() : users;
            this.notifyDataSetChanged();
        }

        public List<CheckableModel<User>> getUsers() {
            return this.mUsers;
        }

        @Override
        public int getCount() {
            return this.mUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the models carry no id of their own.
            return position;
        }

        /**
         * Inflates and tags a new row only when the list gives no view to reuse, so every view
         * passed on has a ViewTag.
         */
        private View getView(ViewGroup parent, View convertView) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctrl_user_email_confirm_view, parent, false);
                ViewTag tag = new ViewTag();
                tag.mUsername = (TextView) convertView.findViewById(R.id.username);
                tag.mUrgent = (TextView) convertView.findViewById(R.id.urgent);
                tag.mReportType = (TextView) convertView.findViewById(R.id.report_type);
                tag.mAttachView = (TextView) convertView.findViewById(R.id.attach_info);
                convertView.setTag(tag);
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = this.getView(parent, convertView);
            ViewTag tag = (ViewTag) view.getTag();
            CheckableModel<User> data = this.mUsers.get(position);
            tag.mUsername.setText(data.getModel().getName());
            // Shows the urgent hours number followed by the localised hours suffix, for example 24
            // plus that string.
            tag.mUrgent.setText(data.getModel().getReportReq().getUrgent_hour() + parent.getResources().getString(R.string.hours));
            tag.mReportType.setText(ReportTypeUtil.getValue(parent.getContext(), data.getModel().getReportReq().getType()));
            tag.mAttachView.setText(data.getModel().getReportReq().getAttach_info());
            tag.mUser = data;
            // Checked rows get the green background and unchecked ones the yellow one.
            view.setBackgroundResource(data.isChecked() ? R.drawable.useritem_green_bg : R.drawable.useritem_yellow_bg);
            return view;
        }
    }

    /* For private Class end */

}
