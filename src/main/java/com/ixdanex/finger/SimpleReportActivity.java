/*
 * Builds a report for one user, shows it in a WebView and emails it. start passes the user name,
 * thumb types, adult flag and email as extras "arg0" to "arg4" and waits for a result. readExtra
 * stores them and posts mHtmlBuildTask. That task builds the HTML with SimpleReportHTML and passes
 * it through the refresh pool to mSetHtmlContentTask, which stores it, enables Send and loads the
 * page. Send opens an EmailSetDlg filled with the given email. On Submit, mSendingTask sends the
 * name, the edited email and the stored HTML through mDbService.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.dlg.EmailSetDlg;
import com.ixdanex.finger.dlg.ErrorDlgUtil;
import com.ixdanex.finger.html.SimpleReportHTML;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;

import java.io.File;
import java.io.IOException;

public class SimpleReportActivity extends BaseActivity {
  final static String version = "v1.0.0";

  final static File data_file = new File(AppConfig.getWorkingDir(), ".data.db");

  final Logger logger = Logger.getLogger(this);

  private ViewLoader<WebView> mWebView = new ViewLoader<WebView>(this, R.id.webview);
  private ViewLoader<Button> mCancelBtn = new ViewLoader<Button>(this, R.id.btn_cancel);
  private ViewLoader<Button> mSubmitBtn = new ViewLoader<Button>(this, R.id.btn_submit);

  private String mLeftThumbType;
  private String mRightThumbType;
  private String mUserName;
  private boolean mIsAdult;
  /**
   * Holds the built HTML that mSendingTask sends. It stays null if the build fails.
   */
  private String mHtmlContent = null;

  private String mEmail;

  private ProcessTask mHtmlBuildTask = new ProcessTask() {
    @Override
    public void run(Object... args) {
      // The argument order is name, adult flag, left type, right type. It must match the post in
      // readExtra, which differs from the extra key order.
      String userName = (String) args[0];
      boolean isAdult = (Boolean) args[1];
      String leftThumbType = (String) args[2];
      String rightThumbType = (String) args[3];
      try {
        String htmlContent =
            SimpleReportHTML.createReport(
                SimpleReportActivity.this.mContext, userName, isAdult,
                leftThumbType, rightThumbType);
        // The HTML is the single argument, read as args[0] by mSetHtmlContentTask.
        SimpleReportActivity.this.mRefreshTaskPool.refresh(SimpleReportActivity.this.mSetHtmlContentTask, htmlContent);
      } catch (IOException e) {
        // On failure the content task never runs, so Send stays disabled and the page stays empty.
        ErrorDlgUtil.showError(SimpleReportActivity.this.mContext, e, "生成报告失败");
      }
    }
  };

  private RefreshTask mSetHtmlContentTask = new RefreshTask() {
    @Override
    public void run(Object... args) {
      // mHtmlContent stays null until this runs, so Send is enabled only here.
      SimpleReportActivity.this.mHtmlContent = (String) args[0];
      SimpleReportActivity.this.mSubmitBtn.view().setEnabled(true);
      SimpleReportActivity.this.mWebView.view().loadData(SimpleReportActivity.this.mHtmlContent,
          "text/html; charset=UTF-8",
          null);
    }
  };

  private ProcessTask mSendingTask = new ProcessTask() {
    @Override
    public void run(Object... args) {
      // The argument order is name, email, HTML, matching the post in the submit listener.
      String username = (String) args[0];
      String email = (String) args[1];
      String content = (String) args[2];
      try {
        // The toast shows only if sendReport returns without throwing; any exception goes to the
        // error dialog instead.
        SimpleReportActivity.this.mDbService.sendReport(username, email, content);
        SimpleReportActivity.this.logger.i("邮件发送完毕");
        Toast.show(SimpleReportActivity.this.mContext, "邮件发送完毕");
      } catch (Exception e) {
        ErrorDlgUtil.showError(SimpleReportActivity.this.mContext, e, "发送报告失败");
      }
    }
  };

  /**
   * The keys do not follow the parameter order: "arg1" is the left type, "arg2" the right type,
   * "arg3" the adult flag and "arg4" the email.
   */
  public static void start(Activity activity, int requestCode, String userName,
      String leftThumbType,
      String rightThumbType, boolean isAdult, String email) {
    Intent it = new Intent(activity, SimpleReportActivity.class);
    it.putExtra("arg0", userName);
    it.putExtra("arg1", leftThumbType);
    it.putExtra("arg2", rightThumbType);
    it.putExtra("arg3", isAdult);
    it.putExtra("arg4", email);
    activity.startActivityForResult(it, requestCode);
  }

  protected void DbServiceHandler(boolean ok) {

  }

  @Override
  protected void readExtra() {
    this.mUserName = this.getIntent().getStringExtra("arg0");
    this.mLeftThumbType = this.getIntent().getStringExtra("arg1");
    this.mRightThumbType = this.getIntent().getStringExtra("arg2");
    // Defaults to false when the extra is absent.
    this.mIsAdult = this.getIntent().getBooleanExtra("arg3", false);
    this.mEmail = this.getIntent().getStringExtra("arg4");
    // The build starts as soon as the extras are read.
    this.mProcessTaskPool.post(this.mHtmlBuildTask,
        true, false, this.mUserName,
        this.mIsAdult, this.mLeftThumbType, this.mRightThumbType);
  }

  @Override
  protected void initContentView() {
    this.setContentView(R.layout.activity_simple_report);
    this.mCancelBtn.view().setText("返回");
    this.mSubmitBtn.view().setText("发送");
    // Stays disabled until mSetHtmlContentTask has the HTML, so Send never posts a null
    // mHtmlContent.
    this.mSubmitBtn.view().setEnabled(false);
    this.mWebView.view().getSettings().setUseWideViewPort(true);
    this.mWebView.view().getSettings().setSupportZoom(true);
  }

  @Override
  protected void registerListener() {
    this.mCancelBtn.view().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SimpleReportActivity.this.finishOnCancel();
      }
    });

    this.mSubmitBtn.view().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final EmailSetDlg dlg = new EmailSetDlg(SimpleReportActivity.this.mContext);
        // Only fills in the dialog. The address sent is the dialog's value at close, and mEmail is
        // not updated.
        dlg.setEmail(SimpleReportActivity.this.mEmail);
        dlg.setDialogCloseListener(new DialogCloseListener() {
          @Override
          public void onClose(Dialog dialog, Status status) {
            if (status == Status.Submit) {
              SimpleReportActivity.this.mProcessTaskPool.post(SimpleReportActivity.this.mSendingTask, true, true,
                  SimpleReportActivity.this.mUserName, ((EmailSetDlg) dialog)
                      .getEmail(), SimpleReportActivity.this.mHtmlContent);
            }
          }
        });
        dlg.show();
      }
    });
  }
}
