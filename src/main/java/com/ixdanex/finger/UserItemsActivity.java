/*
 * Shows the stored users in a grid and lets the user open a capture for one user, or switch into a
 * selection mode to delete, send or save several at once. mCheckStatus holds the current mode, and
 * setCheckedStatus keeps the sub-header, button bar and checkboxes in step with it. Loading always
 * goes through mLoadUserItemProcessTask, which queries mDbService, wraps each user in an unchecked
 * CheckableModel and hands the list to mSetUserItemsRefresh to put into the adapter. A reload is
 * posted when the database service binds, after a capture or a successful add, after a delete, and
 * on each HAS_USER_TO_UPDATE_MSG broadcast. Binding starts the default and update services and
 * binds the QR-add service, whose binder is passed to the QR dialog.
 */
package com.ixdanex.finger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ixdanex.finger.adapter.UserAdapter;
import com.ixdanex.finger.dlg.AlertDlg;
import com.ixdanex.finger.dlg.DefaultMenuDlg;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.dlg.ReportReqUpdateDlg;
import com.ixdanex.finger.dlg.UserRQAddDialog;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.ReportReq;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.service.DefaultService;
import com.ixdanex.finger.service.UpdateAppService;
import com.ixdanex.finger.service.UserQrAddService;
import com.ixdanex.finger.util.DoubleBackPressHolder;
import com.ixdanex.finger.util.RequestIdUtil;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;

import java.util.ArrayList;
import java.util.List;

public class UserItemsActivity extends BaseActivity {

    /**
     * Selection modes kept in mCheckStatus: in CHECK_NONE a tap opens capture, while in the other
     * modes a tap toggles a checkbox and the mode picks what the submit button does.
     */
    private static final int CHECK_NONE = 0;
    private static final int CHECK_DEL = 1;
    private static final int CHECK_SEND = 2;
    private static final int CHECK_SAVE = 3;

    /**
     * Request codes come from RequestIdUtil, and onActivityResult compares against them to decide
     * whether to reload the list.
     */
    final int REQ_CAPTURE = RequestIdUtil.generateRequestId();
    final int REQ_ADD_USER = RequestIdUtil.generateRequestId();
    final int REQ_SYSTEM_SETTING = RequestIdUtil.generateRequestId();

    private ViewLoader<View> mHeadMenuBtn = new ViewLoader<View>(this, R.id.head_menu_btn);
    private ViewLoader<TextView> mHeadTitleTx = new ViewLoader<TextView>(this, R.id.head_title);
    private ViewLoader<View> mSubHeader = new ViewLoader<View>(this, R.id.sub_header);
    private ViewLoader<TextView> mSubTitle = new ViewLoader<TextView>(this, R.id.sub_title);
    private ViewLoader<View> mBtnLayout = new ViewLoader<View>(this, R.id.btn_layout);
    private ViewLoader<Button> mBtnSubmit = new ViewLoader<Button>(this, R.id.btn_submit);
    private ViewLoader<Button> mBtnCancel = new ViewLoader<Button>(this, R.id.btn_cancel);
    private ViewLoader<GridView> mGridView = new ViewLoader<GridView>(this, R.id.gridView);

    private UserAdapter mAdapter = new UserAdapter();

    /**
     * Change this only through setCheckedStatus so that the visible controls and the checkbox
     * visibility match the mode.
     */
    private int mCheckStatus = CHECK_NONE;

    private DoubleBackPressHolder mDoubleBackPressHolder;

    /**
     * These intents are kept so that executeUnbindService stops the same services that
     * executeBindService started.
     */
    private Intent mUserAddServiceIntent;
    private Intent mDefaultServiceIntent;
    private Intent mUpdateServiceIntent;

    /**
     * Stays null until onServiceConnected sets it, and it is passed as is to the QR add dialog.
     */
    private UserQrAddService.IUserAddService mUserAddService;

    /**
     * Each HAS_USER_TO_UPDATE_MSG broadcast reloads the grid, including the one this activity
     * sends itself after a QR add.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.i("receive broadcast:" + action);

            if (DefaultService.HAS_USER_TO_UPDATE_MSG.equals(action)) {
                mProcessTaskPool.post(mLoadUserItemProcessTask, true, false);
            }
        }
    };

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_users);
        // onBackPressed only leaves the screen when this holder's filter returns true.
        mDoubleBackPressHolder = new DoubleBackPressHolder(500L, getString(R.string.notice_double_click_exit));
        mHeadTitleTx.view().setText(R.string.my_users);
        mHeadTitleTx.view().setFocusable(true);
        mHeadTitleTx.view().setFocusableInTouchMode(true);
        mHeadTitleTx.view().requestFocus();
        // Starting in CHECK_NONE hides the selection controls, and the adapter list is still
        // unloaded at this point.
        setCheckedStatus(CHECK_NONE);

        // The adapter starts empty and is filled only once DbServiceHandler posts the first load.
        mGridView.view().setAdapter(mAdapter);
    }

    @Override
    protected void executeUnbindService() {
        super.executeUnbindService();
        stopService(mDefaultServiceIntent);
        stopService(mUpdateServiceIntent);
        // Unregisters the receiver that executeBindService registered, so the two calls must stay
        // paired.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void executeBindService() {
        super.executeBindService();
        mUserAddServiceIntent = new Intent(this, UserQrAddService.class);
        // Passes this activity as the ServiceConnection, so the binder arrives in
        // onServiceConnected.
        bindService(mUserAddServiceIntent, this, Context.BIND_AUTO_CREATE);

        mDefaultServiceIntent = new Intent(this, DefaultService.class);
        mUpdateServiceIntent = new Intent(this, UpdateAppService.class);
        startService(mDefaultServiceIntent);
        startService(mUpdateServiceIntent);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DefaultService.HAS_USER_TO_UPDATE_MSG);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Every bound service reports through this one callback, so the binder is cast only when
        // the class name matches the QR-add service.
        if (name.getClassName().equals(UserQrAddService.class.getName())) {
            mUserAddService = (UserQrAddService.IUserAddService) service;
        }
    }

    @Override
    protected void readExtra() {
    }

    @Override
    protected void registerListener() {
        mHeadMenuBtn.view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultMenuDlg dlg = new DefaultMenuDlg(mContext);
                // shows the menu entries handled below
                dlg.setFlag(DefaultMenuDlg.ADD_USER | DefaultMenuDlg.ADD_USER_BY_QR | DefaultMenuDlg.DEL_USER
                        | DefaultMenuDlg.SEND_EMAIL | DefaultMenuDlg.SYSTEM_SETTING | DefaultMenuDlg.SAVE_DATA);
                dlg.setOnMenuClickListener(new DefaultMenuDlg.OnMenuClickListener() {
                    @Override
                    public void OnMenuClick(DefaultMenuDlg menu, int flag) {
                        // Each flag is compared by equality, so each click is expected to carry
                        // exactly one of the flags set above.
                        if (flag == DefaultMenuDlg.ADD_USER) {
                            UserInfoActivity.start(mContext, REQ_ADD_USER, null);
                        } else if (flag == DefaultMenuDlg.ADD_USER_BY_QR) {
                            UserRQAddDialog d = new UserRQAddDialog(mContext);
                            d.setUserQrAddService(mUserAddService);
                            d.setDialogCloseListener(new DialogCloseListener() {
                                @Override
                                public void onClose(Dialog dialog, Status status) {
                                    // Reloads at once and also broadcasts the update, and because
                                    // this activity's own receiver hears that action, the load
                                    // task is posted a second time.
                                    if (status == Status.Submit) {
                                        mProcessTaskPool.post(mLoadUserItemProcessTask, true, false);
                                        sendBroadcast(new Intent(DefaultService.HAS_USER_TO_UPDATE_MSG));
                                    }
                                }
                            });
                            d.show();
                        } else if (flag == DefaultMenuDlg.DEL_USER) {
                            setCheckedStatus(CHECK_DEL);
                        } else if (flag == DefaultMenuDlg.SEND_EMAIL) {
                            setCheckedStatus(CHECK_SEND);
                        } else if (flag == DefaultMenuDlg.SAVE_DATA) {
                            setCheckedStatus(CHECK_SAVE);
                        } else if (flag == DefaultMenuDlg.SYSTEM_SETTING) {
                            SettingsActivity.start(mContext, true, true, true);
                        }
                    }
                });
                dlg.show();
            }
        });


        mGridView.view().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid cells are cast to UserItemView, which getRefUserItem and setCheckBoxChecked
                // depend on.
                UserItemView useritemView = (UserItemView) view;
                // The model flag and the cell checkbox are flipped together, so the submit filter
                // sees what the user sees.
                if (mCheckStatus != CHECK_NONE) {
                    CheckableModel<UserItem> item = (CheckableModel<UserItem>) mAdapter.getItem(position);
                    if (item.isChecked()) {
                        item.setChecked(false);
                        useritemView.setCheckBoxChecked(false);
                    } else {
                        item.setChecked(true);
                        useritemView.setCheckBoxChecked(true);
                    }
                } else {
                    // The capture result comes back under REQ_CAPTURE and reloads the list
                    // whatever the result code.
                    CaptureActivity.start(mContext, REQ_CAPTURE, useritemView.getRefUserItem().getUuid());
                }
            }
        });


        mBtnSubmit.view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CheckableModel<UserItem>> checkedItems = mAdapter.getUserItems();
                // Only the entries that filter keeps for true go on, and if none remain the mode
                // is simply reset below.
                checkedItems = CheckableModel.filter(checkedItems, true);
                if (!checkedItems.isEmpty()) {
                    final ArrayList<String> uuids = new ArrayList<String>();
                    for (CheckableModel<UserItem> tmp : checkedItems) {
                        uuids.add(tmp.getModel().getUuid());
                    }
                    if (mCheckStatus == CHECK_SAVE || mCheckStatus == CHECK_SEND) {
                        final boolean isSend = mCheckStatus == CHECK_SEND;

                        ReportReqUpdateDlg dlg = new ReportReqUpdateDlg(mContext);
                        dlg.setDialogCloseListener(new DialogCloseListener() {
                            @Override
                            public void onClose(Dialog dialog, Status status) {
                                if (status == Status.Submit) {
                                    ReportReqUpdateDlg dlg = (ReportReqUpdateDlg) dialog;
                                    ReportReq req = dlg.getReportReq();
                                    if (isSend) {
                                        // Passes -1 as the request code, together with the chosen
                                        // uuids and the report fields from the dialog.
                                        UserInfoSendActivity.start(mContext, -1, uuids, req.getUrgent_hour(), req.getType(), req.getAttach_info());
                                    } else {
                                        SaveUserInfoActivity.start(mContext, -1, uuids, req.getUrgent_hour(), req.getType(), req.getAttach_info());
                                    }
                                }
                            }
                        });
                        dlg.show();
                    } else if (mCheckStatus == CHECK_DEL) {
                        // The message is formatted with the count; for example, three checked
                        // users give delete_user_fmt filled with 3.
                        AlertDlg dlg = AlertDlg.build(mContext).setNewTitle(R.string.notice)
                                .setMessage(String.format(mContext.getString(R.string.delete_user_fmt), uuids.size()))
                                .setPositiveTx(R.string.submit).setNegativeTx(R.string.cancel);
                        dlg.setDialogCloseListener(new DialogCloseListener() {
                            @Override
                            public void onClose(Dialog dialog, Status status) {
                                if (status == Status.Submit) {
                                    // The uuid list becomes args[0] of the delete task.
                                    mProcessTaskPool.post(mDeleteUsersProcessTask, true, false, uuids);
                                }
                            }
                        });
                        dlg.show();
                    }
                }
                // Runs right after a dialog is shown, or when nothing is checked, and it clears
                // every checked flag, so the callbacks above rely only on the captured uuids and
                // isSend.
                setCheckedStatus(CHECK_NONE);
            }
        });

        mBtnCancel.view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CheckableModel<UserItem>> checkedItems = mAdapter.getUserItems();
                // Unchecks every model before leaving selection mode, and
                // setCheckedStatus(CHECK_NONE) then clears them again.
                for (CheckableModel<UserItem> tmp : checkedItems) {
                    tmp.setChecked(false);
                }
                setCheckedStatus(CHECK_NONE);
            }
        });
    }

    @Override
    protected void DbServiceHandler(boolean isBind) {
        // The first load happens here, once the database service used by the load task is bound.
        if (isBind)
            mProcessTaskPool.post(mLoadUserItemProcessTask, true, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A capture result reloads on any result code, while adding a user reloads and shows a
        // toast only on RESULT_OK.
        if (requestCode == REQ_CAPTURE) {
            mProcessTaskPool.post(mLoadUserItemProcessTask, true, false);
        } else if (requestCode == REQ_ADD_USER && resultCode == RESULT_OK) {
            mProcessTaskPool.post(mLoadUserItemProcessTask, true, false);
            Toast.show(this, mContext.getString(R.string.add_user_success));
        }
    }

    /**
     * CHECK_NONE hides the sub-header and buttons and unchecks every model, and any other status
     * shows them and sets a sub-title; a value outside 1 to 3 shows the controls without changing
     * the sub-title.
     */
    private void setCheckedStatus(int status) {
        mCheckStatus = status;
        switch (status) {
            case CHECK_NONE:
                mSubHeader.view().setVisibility(View.GONE);
                mBtnLayout.view().setVisibility(View.GONE);
                List<CheckableModel<UserItem>> checkedItems = mAdapter.getUserItems();
                // Guarded because the adapter list can be null, for example before any load has
                // filled it.
                if (checkedItems != null) {
                    for (CheckableModel<UserItem> item : checkedItems) {
                        item.setChecked(false);
                    }
                }
                mAdapter.setCheckBoxVisibility(View.INVISIBLE);
                break;
            default:
                mSubHeader.view().setVisibility(View.VISIBLE);
                mBtnLayout.view().setVisibility(View.VISIBLE);
                mAdapter.setCheckBoxVisibility(View.VISIBLE);
                switch (status) {
                    case CHECK_SAVE:
                        mSubTitle.view().setText(R.string.choose_items_to_save);
                        break;
                    case CHECK_SEND:
                        mSubTitle.view().setText(R.string.choose_items_to_send);
                        break;
                    case CHECK_DEL:
                        mSubTitle.view().setText(R.string.choose_items_to_delete);
                        break;

                }
                break;
        }

    }

    /**
     * Replaces the adapter contents with the wrapped list passed as args[0] by the load task.
     */
    private RefreshTask mSetUserItemsRefresh = new RefreshTask() {
        @SuppressWarnings("unchecked")
        @Override
        public void run(Object... args) {
            mAdapter.setUserItems((List<CheckableModel<UserItem>>) args[0]);
        }
    };

    private ProcessTask mLoadUserItemProcessTask = new ProcessTask() {
        @Override
        public void run(Object... args) {
            try {
                // If anything throws, it is logged and the grid keeps its previous list.
                List<UserItem> items = mDbService.queryUserItems();
                List<CheckableModel<UserItem>> models = new ArrayList<CheckableModel<UserItem>>();
                for (UserItem item : items) {
                    CheckableModel<UserItem> model = new CheckableModel<UserItem>();
                    // Every reloaded user starts unchecked, so a reload drops any selection in
                    // progress.
                    model.setChecked(false);
                    model.setModel(item);
                    models.add(model);
                }
                // Hands the new list to mRefreshTaskPool instead of setting the adapter from this
                // task.
                mRefreshTaskPool.refresh(mSetUserItemsRefresh, models);
            } catch (Exception ex) {
                logger.e(ex, "load data error");
            }
        }
    };

    private ProcessTask mDeleteUsersProcessTask = new ProcessTask() {
        @SuppressWarnings("unchecked")
        @Override
        public void run(Object... args) {
            try {
                // The list of uuids arrives as args[0], and the reload is posted only if the
                // delete did not throw.
                mDbService.deleteUsers((List<String>) args[0]);
                mProcessTaskPool.post(mLoadUserItemProcessTask, true, false);
            } catch (Exception e) {
                logger.e(e, "delete data error");
            }
        }
    };

    @Override
    public void onBackPressed() {
        // In a selection mode, back only leaves the mode; otherwise the holder decides whether
        // back goes through to the default behaviour.
        if (mCheckStatus != CHECK_NONE) {
            setCheckedStatus(CHECK_NONE);
        } else if (mDoubleBackPressHolder.onBackPressFilter(this)) {
            super.onBackPressed();
        }
    }
}
