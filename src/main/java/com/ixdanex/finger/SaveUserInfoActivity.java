/*
 * Exports the users shown by the parent activity to a USB drive, one file per user. On submit it
 * checks that a drive path exists and calls showSetting, or shows a toast if none is found.
 * Starting the background step posts mSaveTask to the process pool. The task walks the adapter's
 * users, writes each unchecked one through mDbService, marks it checked and refreshes the list.
 * When the loop ends it posts the "保存完毕" refresh.
 */
package com.ixdanex.finger;

import android.app.Activity;

import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.receiver.UsbReceiver;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.pool.task.ProcessTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveUserInfoActivity extends AbsUsersInfoActivity {

  public static void start(
      Activity activity,
      int requestCode,
      ArrayList<String> uuids,
      int urgent,
      String reportType,
      String attachInfo) {
    start(
        SaveUserInfoActivity.class,
        activity,
        requestCode,
        uuids,
        urgent,
        reportType,
        attachInfo);
  }

  @Override
  protected void initContentView() {
    super.initContentView();
    this.mHeadTitle.view().setText("保存到U盘");
  }

  @Override
  public void executeSubmit() {
    // This is only an early check; the save task looks up the drive path again before every write.
    final String usbDisk = UsbReceiver.getUsbStoragePath(this.mContext);
    if (usbDisk != null) {
      this.showSetting();
    } else {
      Toast.show(this.mContext, "未检测到U盘,请重新插拔");
    }
  }

  @Override
  public void startBackground() {
    this.mProcessTaskPool.post(this.mSaveTask, true, false);
  }

  private ProcessTask mSaveTask =
      new ProcessTask() {

        @Override
        public void run(Object... args) {
          List<CheckableModel<User>> users = SaveUserInfoActivity.this.mAdapter.getUsers();
          try {
            for (CheckableModel<User> user : users) {
              // A checked user counts as already saved, so running the task again after a failure
              // writes only the users still unchecked.
              if (user.isChecked() == false) {
                // The drive is looked up again for each user, so unplugging it mid-run stops the
                // loop before the next write. Users written before that stay checked.
                String usbDisk =
                    UsbReceiver.getUsbStoragePath(SaveUserInfoActivity.this.mContext);
                if (usbDisk == null || new File(usbDisk).exists() == false) {
                  SaveUserInfoActivity.this.logger.e("获取U盘路径失败");
                  Toast.show(SaveUserInfoActivity.this.mContext, "未检测到U盘,请重新插拔");
                  return;
                }
                // Example: drive "/mnt/usb" and user name "u1" give "/mnt/usb/指纹/u1.INFO".
                String path = String.format("%s/指纹/%s.INFO", usbDisk, user.getModel().getName());
                SaveUserInfoActivity.this.mDbService.saveUserDisk(user.getModel(), path);
                user.setChecked(true);
                SaveUserInfoActivity.this.notifyDataSetChanged();
              }
            }
            // Reached only when the loop finishes without returning early or throwing.
            SaveUserInfoActivity.this.mRefreshTaskPool.refresh(
                SaveUserInfoActivity.this.mShowDownTask, "保存完毕");
          } catch (Exception e) {
            SaveUserInfoActivity.this.logger.e(e, "保存数据失败");
            Toast.show(SaveUserInfoActivity.this.mContext, "保存失败,请重新插拔U盘");
          }
        }
      };
}
