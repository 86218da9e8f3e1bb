/*
 * Lets a user capture fingerprint images for one stored person, named by a uuid extra, and manage
 * that person from a header menu. Database and file work runs as ProcessTask objects on
 * mProcessTaskPool, view changes as RefreshTask objects on mRefreshTaskPool, and tasks hand
 * results to each other through these pools, as loadUserTask does with setUserTask. A
 * CaptureDaemon chosen from AppConfig reports scanner states to onStatusChange, which drives the
 * LED color, the capture button and the saving of captured frames. Leaving goes through mExitFlag
 * so a running capture is stopped before the activity finishes.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdanex.finger.capture.CaptureDaemon;
import com.ixdanex.finger.capture.GBCaptureDaemon;
import com.ixdanex.finger.capture.LDCaptureDaemon;
import com.ixdanex.finger.capture.ZKCaptureDaemon;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.AlertDlg;
import com.ixdanex.finger.dlg.DefaultMenuDlg;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.dlg.ErrorDlgUtil;
import com.ixdanex.finger.dlg.SimpleReportDlg;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.util.RequestIdUtil;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;
import com.ixdanex.finger.view.FPGalleryView;
import com.ixdanex.finger.view.FingerTypeChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CaptureActivity extends BaseActivity implements FingerTypeChangeListener,
        CaptureDaemon.ICaptureStatusChangeListener
{
    /**
     * Generated per instance by RequestIdUtil; onActivityResult matches it to reload the user
     * after UserInfoActivity returns.
     */
    final int REQ_USER_INFO = RequestIdUtil.generateRequestId();

    private String mUuid;
    private int mLedColorGreen;
    private int mLedColorGrey;
    private int mLedColorRed;
    /**
     * Set by tryExitTask; once true, the next IDEL or ERROR status finishes the activity with
     * RESULT_OK.
     */
    private boolean mExitFlag;

    // views
    private ViewLoader<FPGalleryView> mGallery = new ViewLoader<FPGalleryView>(this, R.id.finger_gallery_view);
    private ViewLoader<TextView> mHeadTitle = new ViewLoader<TextView>(this, R.id.head_title);
    private ViewLoader<View> mHeadMenuBtn = new ViewLoader<View>(this, R.id.head_menu_btn);
    private ViewLoader<Button> mCaptureBtn = new ViewLoader<Button>(this, R.id.capture_btn);

    // data
    private User mUser;
    /**
     * Mirrors the capture button; setIsDaemonRunning keeps this flag, the button text and its
     * background in step.
     */
    private boolean mIsDaemonRunning = false;
    private CaptureDaemon mDaemon;

    // -- override
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked, so the user is reloaded whether the edit screen saved or
        // not.
        if (requestCode == this.REQ_USER_INFO)
        {
            this.mProcessTaskPool.post(loadUserTask, true, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // BaseActivity.onCreate has already started binding; the user load waits for the
        // connection callback, which comes after this method returns.
        mExitFlag = false;
    }

    @Override
    protected void onStop()
    {
        // Leaving the screen stops capture; the button is reset first so it offers start capture
        // if the activity comes back.
        this.setIsDaemonRunning(false);
        this.stopDaemon();
        super.onStop();
    }

    // -- api

    public static void start(Activity aty, int requestCode, String uuid)
    {
        // The uuid travels under the arg0 extra, which readExtra reads back into mUuid.
        Intent intent = new Intent(aty, CaptureActivity.class);
        intent.putExtra("arg0", uuid);
        aty.startActivityForResult(intent, requestCode);
    }

    // -- BaseActivity

    @Override
    protected void readExtra()
    {
        this.mUuid = this.getIntent().getStringExtra("arg0");
    }

    // 1.0 init views
    @Override
    protected void initContentView()
    {
        this.setContentView(R.layout.activity_capture);

        this.mLedColorGreen = this.getResources().getColor(R.color.led_green);
        this.mLedColorGrey = this.getResources().getColor(R.color.led_grey);
        this.mLedColorRed = this.getResources().getColor(R.color.led_red);
        // The LED starts grey, the same color an IDEL status sets, until the daemon reports
        // RUNNING, CAPTURED or PREVIEW.
        this.mGallery.view().setLedColor(this.mLedColorGrey);
    }

    // 2.0 register callback
    @Override
    protected void registerListener()
    {
        this.mGallery.view().setFingerTypeChangeListener(this);
        this.mHeadMenuBtn.view().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // delete | update | send | preview | export
                int flag = DefaultMenuDlg.DEL_USER | DefaultMenuDlg.UPDATE_USER | DefaultMenuDlg.SEND_EMAIL
                        | DefaultMenuDlg.PREVIEW | DefaultMenuDlg.SIMPLE_REPORT;
                // The menu shows the items whose bits are OR-ed into flag; the click callback gets
                // one chosen item's value and compares it by equality.
                DefaultMenuDlg dlg = new DefaultMenuDlg(mContext);
                dlg.setFlag(flag);
                dlg.setOnMenuClickListener(new DefaultMenuDlg.OnMenuClickListener()
                {

                    @Override
                    public void OnMenuClick(DefaultMenuDlg menu, int flag)
                    {
                        if (flag == DefaultMenuDlg.DEL_USER)
                        {
                            // Deletion needs confirmation; only a Submit close posts
                            // deleteUserTask, which on success leaves through tryExitTask like the
                            // back key.
                            AlertDlg dlg = AlertDlg.build(mContext).setNewTitle(R.string.notice)
                                    .setMessage("是否删除这个用户?")
                                    .setPositiveTx(R.string.submit)
                                    .setNegativeTx(R.string.cancel);
                            dlg.setDialogCloseListener(new DialogCloseListener()
                            {
                                @Override
                                public void onClose(Dialog dialog, DialogCloseListener.Status status)
                                {
                                    if (status == DialogCloseListener.Status.Submit)
                                    {
                                        mProcessTaskPool.post(deleteUserTask, true, false, mUuid);
                                    }
                                }
                            });
                            dlg.show();
                        }
                        else if (flag == DefaultMenuDlg.UPDATE_USER)
                        {
                            // Editing needs a uuid; with none, a toast is shown instead of opening
                            // UserInfoActivity.
                            if (!StringUtil.isNullOrEmpty(mUuid))
                            {
                                UserInfoActivity.start(mContext, REQ_USER_INFO, mUuid);
                            } else
                            {
                                Toast.show(mContext, "用户不存在");
                            }
                        }
                        else if (flag == DefaultMenuDlg.SEND_EMAIL)
                        {
                            // The send screen takes a list, so the single uuid is wrapped in a
                            // one-element list.
                            ArrayList<String> uuids = new ArrayList<String>();
                            uuids.add(CaptureActivity.this.mUuid);
                            UserInfoSendActivity.start(mContext, -1, uuids, 0, null, null);
                        }
                        else if (flag == DefaultMenuDlg.PREVIEW)
                        {
                            Intent intent = new Intent(mContext, PreviewActivity.class);
                            intent.putExtra("PreviewActivity.useruuid", mUuid);
                            startActivity(intent);
                        }
                        else if (flag == DefaultMenuDlg.SIMPLE_REPORT)
                        {
                            // The report needs loaded user data, so it is refused until
                            // setUserTask has stored a user.
                            if (mUser == null)
                            {
                                Toast.show(mContext, "用户不存在");
                                return;
                            }
                            // Name and email are copied into finals now, so the close callback
                            // uses the values from when the dialog opened.
                            final String username = mUser.getName();
                            final String email = mUser.getEmail();
                            
                            // The dialog is shown before its user, listener and gallery are set,
                            // and it shares this screen's gallery view and finger type listener.
                            final SimpleReportDlg dlg = new SimpleReportDlg(mContext);
                            dlg.show();
                            dlg.setUser(mUser);
                            dlg.setFingerTypeChangeListener(CaptureActivity.this);
                            dlg.setFPGalleryView(mGallery.view());
                                
                            dlg.setDialogCloseListener(new DialogCloseListener()
                            {
                                @Override
                                public void onClose(Dialog dialog, DialogCloseListener.Status status)
                                {
                                    if (status == DialogCloseListener.Status.Submit)
                                    {
                                        SimpleReportDlg dlg = (SimpleReportDlg) dialog;
                                        // On Submit the chosen left and right types and the adult
                                        // flag are read from the dialog and passed on with the
                                        // saved name and email.
                                        SimpleReportActivity.start(mContext, -1, username, dlg.getLeftType(), dlg.getRightType(),
                                                dlg.isAdultType(), email);
                                    }
                                }
                            });
                        }
                    }
                });
                dlg.show();
            }
        });
        this.mCaptureBtn.view().setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Toggles capture: the flag and button change before the daemon is started or
                // stopped.
                if (mIsDaemonRunning)
                {
                    setIsDaemonRunning(false);
                    stopDaemon();
                } else
                {
                    setIsDaemonRunning(true);
                    startDaemon();
                }
            }
        });
    }

    private void setIsDaemonRunning(Boolean isRunning)
    {
        this.mIsDaemonRunning = isRunning;
        if (this.mIsDaemonRunning)
        {
            this.mCaptureBtn.view().setText(R.string.stop_capture);
            this.mCaptureBtn.view().setBackgroundResource(R.drawable.btn_warning_bg);
        } else
        {
            this.mCaptureBtn.view().setText(R.string.start_capture);
            this.mCaptureBtn.view().setBackgroundResource(R.drawable.btn_normal_bg);
        }
    }

    private void startDaemon()
    {
        // The daemon class comes from the configured capture type LD, ZK or GB; it gets the
        // process pool and reports back to onStatusChange through the listener set below.
        String captureType = AppConfig.getCaptureType();
        if ("LD".equals(captureType))
        {
            this.mDaemon = new LDCaptureDaemon(mContext, this.mProcessTaskPool);
        }
        else if ("ZK".equals(captureType))
        {
            this.mDaemon = new ZKCaptureDaemon(mContext, this.mProcessTaskPool);
        }
        else if ("GB".equals(captureType))
        {
            this.mDaemon = new GBCaptureDaemon(mContext, this.mProcessTaskPool);
        }
        this.mDaemon.setCaptureStatusChangeListener(this);
        this.mDaemon.daemonStart();
    }

    private void stopDaemon()
    {
        // The null check lets onStop, the button and tryExitTask call this when no daemon exists;
        // clearing the field makes a second call do nothing.
        if (this.mDaemon != null)
        {
            this.mDaemon.daemonStop();
            this.mDaemon = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes directly: tryExitTask runs through the refresh pool and either
        // finishes now or stops capture and waits for the daemon's next IDEL or ERROR.
        this.mRefreshTaskPool.refresh(tryExitTask);
    }

    // 3.0 init data
    @Override
    protected void DbServiceHandler(boolean isOk)
    {
        // Called from BaseActivity.onServiceConnected after mDbService is set, so loadUserTask can
        // query it; a disconnect does nothing here.
        if (isOk)
        {
            this.mProcessTaskPool.post(loadUserTask, true, false);
        }
    }

    private RefreshTask setIsDaemonRunningTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            // args[0] must be a Boolean; onStatusChange passes false.
            boolean isRunning = (Boolean) args[0];
            CaptureActivity.this.setIsDaemonRunning(isRunning);
        }
    };

    private RefreshTask exitByFlagTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            // Finishes only when an exit was requested; an IDEL or ERROR without a prior back
            // press or delete leaves the screen open and idle.
            if (mExitFlag)
            {
                CaptureActivity.this.finishOnOK();
            }
        }
    };

    private RefreshTask tryExitTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            // Example: back pressed while capturing sets the flag and stops the daemon; when the
            // daemon then reports IDEL or ERROR, exitByFlagTask finishes with RESULT_OK. With no
            // capture running it finishes at once.
            mExitFlag = true;
            if (mIsDaemonRunning)
            {
                CaptureActivity.this.setIsDaemonRunning(false);
                stopDaemon();
            } else
            {
                CaptureActivity.this.finishOnOK();
            }
        }
    };

    private RefreshTask setLedColorTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            // args[0] is one of the three LED colors read from resources in initContentView.
            int color = (Integer) args[0];
            CaptureActivity.this.mGallery.view().setLedColor(color);
        }
    };
    private RefreshTask fpCapturedTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            // The frame is shown even when no user is loaded; it is stored only once mUser exists.
            Bitmap bitmap = (Bitmap) args[0];
            CaptureActivity.this.logger.d("采集到指纹 " + bitmap);
            CaptureActivity.this.mGallery.view().updateImage(bitmap);
            if (CaptureActivity.this.mUser != null)
            {
                // The gallery selection decides where the image goes: fingerIndex picks one of the
                // ten fingers and fingerprintIndex one of its eight image slots.
                int fingerprintIndex = CaptureActivity.this.mGallery.view().getSelectedFingerprintIndex();
                int fingerIndex = CaptureActivity.this.mGallery.view().getSelectedFingerIndex();
                UserFp userFp = UserFp.findUserFp(CaptureActivity.this.mUser.getUserFps(), fingerIndex);
                // Example: the first capture on finger 3 finds no record, so a UserFp with index 3
                // and the gallery's type for that finger is created and appended to the user's
                // list; later captures on finger 3 reuse it.
                if (userFp == null)
                {
                    userFp = new UserFp();
                    userFp.setFingerIndex(fingerIndex);
                    userFp.setType(CaptureActivity.this.mGallery.view().getFingerType(fingerIndex));
                    CaptureActivity.this.mUser.getUserFps().add(userFp);
                }
                // Writing the file and the database row is handed to the process pool with the
                // user's uuid, the record, the slot and the bitmap.
                CaptureActivity.this.mProcessTaskPool.post(saveUserFpImageTask, true, false,
                        CaptureActivity.this.mUser.getUuid(),
                        userFp, fingerprintIndex, bitmap);
            }
        }
    };
    private RefreshTask fpPreviewTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            // Preview frames are only displayed, never saved.
            Bitmap bitmap = (Bitmap) args[0];
            CaptureActivity.this.logger.d("预览指纹:" + bitmap);
            CaptureActivity.this.mGallery.view().updateImage(bitmap);
        }
    };

    private ProcessTask loadUserTask = new ProcessTask()
    {
        @Override
        public void run(Object... args)
        {
            try
            {
                // A null result is passed on too; setUserTask then leaves the title and passes
                // null types and images to the gallery.
                User user = mDbService.queryUserWithFingerprints(mUuid);
                mRefreshTaskPool.refresh(setUserTask, user);
            } catch (Exception e)
            {
                logger.e(e, "加载用户失败");
                // Any failure reports the error and closes the screen with RESULT_CANCELED.
                ErrorDlgUtil.showError(mContext, e, "加载用户失败");
                finishOnCancel();
            }
        }
    };

    private RefreshTask setUserTask = new RefreshTask()
    {
        @Override
        public void run(Object... args)
        {
            CaptureActivity.this.mUser = (User) args[0];
            if (CaptureActivity.this.mUser != null)
            {
                CaptureActivity.this.mHeadTitle.view().setText(CaptureActivity.this.mUser.getName());
            }
            List<UserFp> userFps = null;
            if (CaptureActivity.this.mUser != null)
            {
                userFps = CaptureActivity.this.mUser.getUserFps();
            }
            // 10 fingers, 8 fingerprint images each
            for (int i = 0; i < 10; i++)
            {
                // Every one of the 10 fingers and its 8 slots is updated, 80 image calls in all;
                // without a record or a user, a null type and null Uri are passed.
                UserFp userFp = UserFp.findUserFp(userFps, i);
                CaptureActivity.this.mGallery.view()
                .updateFingerType(i, userFp != null ? userFp.getType() : null);
                for (int j = 0; j < 8; j++)
                {
                    String path = null;
                    if (userFp != null)
                    {
                        path = userFp.getPath(j);
                    }
                    CaptureActivity.this.mGallery.view()
                    .updateImage(i, j, path == null ? null : Uri.parse(path));
                }
            }
        }
    };

    private ProcessTask deleteUserTask = new ProcessTask()
    {
        @Override
        public void run(Object... args)
        {
            // args[0] is the uuid from the menu; it is wrapped in a one-element list for
            // deleteUsers.
            String uuid = (String) args[0];

            try
            {
                mDbService.deleteUsers(Arrays.asList(new String[] { uuid }));
                // Only a successful delete leads to leaving the screen; on failure the user stays
                // and the error is shown.
                mRefreshTaskPool.refresh(tryExitTask);
            } catch (Exception e)
            {
                logger.e(e, "删除用户失败");
                ErrorDlgUtil.showError(mContext, e, "删除用户失败");
            }
        }
    };

    private ProcessTask saveUserFpTask = new ProcessTask()
    {
        @Override
        public void run(Object... args)
        {
            String uuid = (String) args[0];
            UserFp userFp = (UserFp) args[1];
            try
            {
                // Used by onFingerTypeChange to persist a record on which only the type was
                // changed.
                mDbService.insertOrUpdateUserFp(uuid, userFp);
            } catch (Exception e)
            {
                logger.e(e, "保存用户数据失败");
                ErrorDlgUtil.showError(mContext, e, "保存用户数据失败");
            }
        }
    };

    private ProcessTask saveUserFpImageTask = new ProcessTask()
    {
        @Override
        public void run(Object... args)
        {
            String uuid = (String) args[0];
            UserFp userFp = (UserFp) args[1];
            int fingerprintIndex = (Integer) args[2];
            Bitmap bitmap = (Bitmap) args[3];

            try
            {
                // The old file for this slot is deleted before a new path is generated, so
                // replacing a capture does not leave the previous file on disk.
                String imgPath = userFp.getPath(fingerprintIndex);
                if (imgPath != null)
                {
                    new File(imgPath).delete();
                }
                imgPath = AppConfig.generatePngPath();
                userFp.setPath(fingerprintIndex, imgPath);

                // Parent directories are created before the stream opens, and the stream is closed
                // in finally even if compress throws.
                new File(imgPath).getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(imgPath);
                try
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                } finally
                {
                    out.close();
                }

                // The database row is written only after the file is complete; then the gallery
                // slot is pointed at the new file.
                mDbService.insertOrUpdateUserFp(uuid, userFp);
                mGallery.view().updateImage(userFp.getFingerIndex(), fingerprintIndex, Uri.parse(imgPath));
            } catch (Exception e)
            {
                logger.e(e, "保存用户数据失败");
                ErrorDlgUtil.showError(mContext, e, "保存用户数据失败");
            }
        }
    };

    // 4.0 update data
    @Override
    public void onFingerTypeChange(FPGalleryView gallery, int fingerIndex, String type)
    {
        // Ignores events from other galleries and changes made before the user has loaded.
        if (gallery == this.mGallery.view() && this.mUser != null)
        {
            String uuid = this.mUser.getUuid();
            UserFp userFp = UserFp.findUserFp(this.mUser.getUserFps(), fingerIndex);
            // Only fingers that already have a record are updated; a type chosen for a finger with
            // no captures is not stored here.
            if (userFp != null)
            {
                userFp.setType(type);
                this.mProcessTaskPool.post(this.saveUserFpTask, true, false,
                        uuid, userFp);
            }
        }
    }

    @Override
    public void onStatusChange(CaptureDaemon daemon, CaptureDaemon.Status status, Bitmap bitmap)
    {
        if (status == CaptureDaemon.Status.ERROR)
        {
            // ERROR and IDEL first remove queued setLedColorTask refreshes before queuing their
            // color, unlike the green states, and both end by resetting the button and checking
            // mExitFlag.
            this.mRefreshTaskPool.removeRefreshes(this.setLedColorTask);
            this.mRefreshTaskPool.refresh(this.setLedColorTask, this.mLedColorRed);
            this.mRefreshTaskPool.refresh(this.setIsDaemonRunningTask, false);
            this.mRefreshTaskPool.refresh(this.exitByFlagTask);
        } else if (status == CaptureDaemon.Status.IDEL)
        {
            this.mRefreshTaskPool.removeRefreshes(this.setLedColorTask);
            this.mRefreshTaskPool.refresh(this.setLedColorTask, this.mLedColorGrey);
            this.mRefreshTaskPool.refresh(this.setIsDaemonRunningTask, false);
            this.mRefreshTaskPool.refresh(this.exitByFlagTask);
        } else if (status == CaptureDaemon.Status.RUNNING)
        {
            this.mRefreshTaskPool.refresh(this.setLedColorTask, this.mLedColorGreen);
        } else if (status == CaptureDaemon.Status.CAPTURED)
        {
            this.mRefreshTaskPool.refresh(this.setLedColorTask, this.mLedColorGreen);
            // CAPTURED frames go to fpCapturedTask, which saves them; PREVIEW frames below go to
            // fpPreviewTask, which only shows them.
            this.mRefreshTaskPool.refresh(this.fpCapturedTask, bitmap);
        } else if (status == CaptureDaemon.Status.PREVIEW)
        {
            this.mRefreshTaskPool.refresh(this.setLedColorTask, this.mLedColorGreen);
            this.mRefreshTaskPool.refresh(this.fpPreviewTask, bitmap);
        }
    }

}
