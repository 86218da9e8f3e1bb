/*
 * Edits settings stored in AppConfig: agent email, number, name and phone, the capture device type
 * ("LD", "ZK" or "GB") and the send-to-Dnzk flag. It also shows the version and system id. start
 * passes three visibility flags as extras "arg0" to "arg2". readExtra reads them, defaulting to
 * true, and checks the radio button that matches the stored capture type. Submit validates and
 * saves the agent fields and flag. A changed capture type needs confirmation in a dialog, which
 * then stores it and relaunches the app; declining restores the radio buttons. The update button
 * is shown or hidden by the update service connection callbacks.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.AlertDlg;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.service.UpdateAppService;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.ViewLoader;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends BaseActivity {

  public final static String FROM = "SettingsActivity.FROM";

  /**
   * Set in readExtra from "arg0". Hides the capture radio group when false.
   */
  private boolean mShowCaptureSetting;

  /**
   * Set from "arg1". When false the send-to-Dnzk layout is hidden.
   */
  private boolean mShowSendingSetting;

  /**
   * Set from "arg2". Gates both the hiding in readExtra and the showing in onServiceConnected.
   */
  private boolean mShowUpdateSetting;

  private ViewLoader<TextView> mHeadTitleTx = new ViewLoader<TextView>(this, R.id.head_title);
  private ViewLoader<View> mHeadMenuBtn = new ViewLoader<View>(this, R.id.head_menu_btn);

  private ViewLoader<TextView> mVersionTx = new ViewLoader<TextView>(this, R.id.version);

  private ViewLoader<RadioGroup> mCaptureRadioGroup =
      new ViewLoader<RadioGroup>(this, R.id.captures);

  private ViewLoader<RadioButton> mCaptureLdRadioBtn =
      new ViewLoader<RadioButton>(this, R.id.capture_ld);

  private ViewLoader<RadioButton> mCaptureZkRadioBtn =
      new ViewLoader<RadioButton>(this, R.id.capture_zk);

  private ViewLoader<RadioButton> mCaptureGBRadioBtn =
      new ViewLoader<RadioButton>(this, R.id.capture_gb);

  private ViewLoader<TextView> mSystemIdTx = new ViewLoader<TextView>(this, R.id.system_id);

  private ViewLoader<EditText> mProxyEmailTx =
      new ViewLoader<EditText>(this, R.id.settings_proxy_email);

  private ViewLoader<EditText> mProxyCodeTx =
      new ViewLoader<EditText>(this, R.id.settings_proxy_id);

  private ViewLoader<EditText> mProxyNameTx =
      new ViewLoader<EditText>(this, R.id.settings_proxy_name);

  private ViewLoader<EditText> mProxyPhonenumTx =
      new ViewLoader<EditText>(this, R.id.settings_proxy_phonenum);

  private ViewLoader<CheckBox> mSendtoDnzkCheckBox =
      new ViewLoader<CheckBox>(this, R.id.settings_sendto_dnzk);

  private ViewLoader<Button> mUpdateBtn = new ViewLoader<Button>(this, R.id.btn_update);

  private ViewLoader<Button> mSubmitBtn = new ViewLoader<Button>(this, R.id.btn_submit);
  private ViewLoader<Button> mCancelBtn = new ViewLoader<Button>(this, R.id.btn_cancel);

  private ViewLoader<FrameLayout> mSendToDnzkLayout =
      new ViewLoader<FrameLayout>(this, R.id.settings_sendto_dnzk_layout);

  /**
   * Starts with startActivity, not for a result. The extra keys must match the ones readExtra
   * reads.
   */
  public static void start(Activity aty, boolean showCapture, boolean showSending,
      boolean showUpdate) {
    Intent intent = new Intent(aty, SettingsActivity.class);
    intent.putExtra("arg0", showCapture);
    intent.putExtra("arg1", showSending);
    intent.putExtra("arg2", showUpdate);
    aty.startActivity(intent);
  }

  @Override
  protected void readExtra() {
    // Because each default is true, a launch without these extras shows every section.
    this.mShowCaptureSetting =
        this.getIntent().getBooleanExtra("arg0", true);
    this.mShowSendingSetting =
        this.getIntent().getBooleanExtra("arg1", true);
    this.mShowUpdateSetting =
        this.getIntent().getBooleanExtra("arg2", true);

    // At most one button is checked here. If the stored type is null or is not one of the three
    // codes, none is.
    this.mCaptureLdRadioBtn.view().setChecked("LD".equals(AppConfig.getCaptureType()));
    this.mCaptureZkRadioBtn.view().setChecked("ZK".equals(AppConfig.getCaptureType()));
    this.mCaptureGBRadioBtn.view().setChecked("GB".equals(AppConfig.getCaptureType()));

    if (this.mShowCaptureSetting) {
      this.mCaptureRadioGroup.view().setVisibility(View.VISIBLE);
    } else {
      this.mCaptureRadioGroup.view().setVisibility(View.GONE);
    }

    // When the layout is hidden the checkbox is not loaded from AppConfig, but submit still saves
    // whatever state it holds.
    if (this.mShowSendingSetting) {
      this.mSendtoDnzkCheckBox.view().setChecked(AppConfig.getSendToDnzk());
    } else {
      this.mSendToDnzkLayout.view().setVisibility(View.GONE);
    }

    if (!this.mShowUpdateSetting) {
      this.mUpdateBtn.view().setVisibility(View.GONE);
    }
  }

  protected void DbServiceHandler(boolean ok) {

  }

  @Override
  protected void initContentView() {
    // The layout must be set before any view() call below can find its view.
    this.setContentView(R.layout.avtivity_settings);
    // Gives the submit button the first focus instead of one of the text fields.
    this.mSubmitBtn.view().setFocusable(true);
    this.mSubmitBtn.view().setFocusableInTouchMode(true);
    this.mSubmitBtn.view().requestFocus();

    this.mVersionTx.view().setText(AppConfig.getVersionName(this));
    this.mHeadTitleTx.view().setText(R.string.settings_settings);
    this.mProxyCodeTx.view().setText(AppConfig.getProxyId());
    this.mProxyNameTx.view().setText(AppConfig.getProxyName());
    this.mProxyPhonenumTx.view().setText(AppConfig.getProxyPhonenum());
    this.mProxyEmailTx.view().setText(AppConfig.getEmail());
    this.mSystemIdTx.view().setText(AppConfig.getSystemId(this));
  }

  /**
   * Compares by identity against the ViewLoader fields, not their RadioButton views. Passing
   * mCaptureZkRadioBtn returns "ZK", while passing mCaptureZkRadioBtn.view() throws.
   */
  private String getBtnRefDeviceTypeString(Object btn) {
    String refCaptureType = null;
    if (btn == this.mCaptureLdRadioBtn) {
      refCaptureType = "LD";
    } else if (btn == this.mCaptureZkRadioBtn) {
      refCaptureType = "ZK";
    } else if (btn == this.mCaptureGBRadioBtn) {
      refCaptureType = "GB";
    } else {
      throw new UnsupportedOperationException("invalid object: " + btn);
    }

    return refCaptureType;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void registerListener() {
    this.mSubmitBtn.view().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // 验证代理人
        try {
          // Each check uses the given message when the field is empty. A thrown
          // NullStringException skips every setter below, so nothing is saved and the catch shows
          // that message.
          String email = StringUtil.checkEmptyAndThrow(SettingsActivity.this.mProxyEmailTx
              .view().getText(), SettingsActivity.this.getString(R.string.settings_notict_agent_email_can_not_be_empty));
          String proxyId = StringUtil.checkEmptyAndThrow(SettingsActivity.this.mProxyCodeTx
              .view().getText(), SettingsActivity.this.getString(R.string.settings_notict_agent_no_can_not_be_empty));
          String proxyName = StringUtil.checkEmptyAndThrow(SettingsActivity.this.mProxyNameTx
              .view().getText(), SettingsActivity.this.getString(R.string.settings_notice_agent_name_can_not_be_empty));
          String proxyPhonenum =
              StringUtil.checkEmptyAndThrow(SettingsActivity.this.mProxyPhonenumTx
                  .view().getText(), SettingsActivity.this.getString(R.string.settings_notict_agent_phone_can_not_be_empty));
          // save
          AppConfig.setEmail(email);
          AppConfig.setProxyId(proxyId);
          AppConfig.setProxyName(proxyName);
          AppConfig.setProxyPhonenum(proxyPhonenum);
          AppConfig.setSendToDnzk(
              SettingsActivity.this.mSendtoDnzkCheckBox.view().isChecked());

          // Looks for a checked button whose type differs from the stored one. Example: stored
          // "LD" with ZK checked selects ZK and opens the restart dialog. Stored "LD" with LD
          // checked, or no button checked, leaves selectBtn null.
          final List<ViewLoader<RadioButton>> btns =
              Arrays.asList(
                  SettingsActivity.this.mCaptureLdRadioBtn,
                  SettingsActivity.this.mCaptureZkRadioBtn,
                  SettingsActivity.this.mCaptureGBRadioBtn);

          ViewLoader<RadioButton> selectBtn = null;
          for (ViewLoader<RadioButton> btn : btns) {
            if (btn.view().isChecked()) {
              if (SettingsActivity.this.getBtnRefDeviceTypeString(btn).equals(AppConfig.getCaptureType())) {
                // 相同直接退出
              } else {
                selectBtn = btn;
                break;
              }
            }
          }

          // The capture type is unchanged, and the agent fields and flag are already saved, so the
          // screen closes with OK.
          if (selectBtn == null) {
            SettingsActivity.this.finishOnOK();
          } else {
            // 提示重启
            AlertDlg dlg =
                AlertDlg
                    .build(SettingsActivity.this.mContext)
                    .setNewTitle(R.string.notice)
                    .setMessage(R.string.settings_notict_restart)
                    .setPositiveTx(R.string.submit)
                    .setNegativeTx(R.string.cancel);
            // Only the capture type waits for this confirmation; the other settings were stored
            // before the dialog opened.
            dlg.setDialogCloseListener(new DialogCloseListener() {
              @Override
              public void onClose(Dialog dialog, Status status) {
                if (status == Status.Submit) {
                  // Reads the checked button again when the dialog closes rather than reusing
                  // selectBtn.
                  List<ViewLoader<RadioButton>> btns =
                      Arrays.asList(
                          SettingsActivity.this.mCaptureLdRadioBtn,
                          SettingsActivity.this.mCaptureZkRadioBtn,
                          SettingsActivity.this.mCaptureGBRadioBtn);

                  ViewLoader<RadioButton> checkedBtn = null;
                  for (ViewLoader<RadioButton> btn : btns) {
                    if (btn.view().isChecked()) {
                      checkedBtn = btn;
                      break;
                    }
                  }
                  // no capture type selected: nothing to apply, no restart
                  if (checkedBtn == null) {
                    return;
                  }
                  // Stored before the relaunch so that the new task starts with the new type.
                  AppConfig.setCaptureType(SettingsActivity.this
                      .getBtnRefDeviceTypeString(checkedBtn));
                  // Gets the package's launch intent and adds FLAG_ACTIVITY_CLEAR_TOP. This
                  // activity is not finished explicitly here.
                  Intent intent =
                      SettingsActivity.this.getBaseContext().getPackageManager()
                          .getLaunchIntentForPackage(
                              SettingsActivity.this.getBaseContext().getPackageName());
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  SettingsActivity.this.startActivity(intent);
                } else {
                  // Any status other than Submit undoes the radio selection. Buttons are set to
                  // match the stored type, or all cleared when no type is stored.
                  List<ViewLoader<RadioButton>> btns =
                      Arrays.asList(
                          SettingsActivity.this.mCaptureLdRadioBtn,
                          SettingsActivity.this.mCaptureZkRadioBtn,
                          SettingsActivity.this.mCaptureGBRadioBtn);

                  String oldType = AppConfig.getCaptureType();

                  for (ViewLoader<RadioButton> btn : btns) {
                    if (oldType != null) {
                      btn.view().setChecked(
                          SettingsActivity.this.getBtnRefDeviceTypeString(btn).equals(oldType));
                    } else {
                      btn.view().setChecked(false);
                    }
                  }
                }
              }
            });
            dlg.show();

          }
        } catch (StringUtil.NullStringException e) {
          // The message is the one passed to checkEmptyAndThrow, so it names the empty field.
          SettingsActivity.this.logger.e(e, e.getMessage());
          AlertDlg.build(SettingsActivity.this.mContext).setNewTitle(R.string.error)
              .setMessage(e.getMessage()).setPositiveTx(R.string.submit)
              .show();
        }
      }
    });

    this.mCancelBtn.view().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SettingsActivity.this.finishOnCancel();
      }
    });

    // INVISIBLE keeps the button's space, unlike the GONE used in readExtra. onServiceConnected
    // makes it visible once the update service connects.
    this.mUpdateBtn.view().setVisibility(View.INVISIBLE);
    this.mUpdateBtn.view().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // mUpdater comes from the base class; this only requests the update.
        SettingsActivity.this.mUpdater.requestUpdate();
      }
    });
  }

  public void onServiceConnected(ComponentName name, IBinder service) {
    super.onServiceConnected(name, service);
    // Only a connection to the update service shows the button, and only when the caller asked
    // for the update setting. Other services are ignored.
    if (name.getClassName().equals(UpdateAppService.class.getName()) && this.mShowUpdateSetting) {
      this.mUpdateBtn.view().setVisibility(View.VISIBLE);
    }
  }

  public void onServiceDisconnected(ComponentName name) {
    super.onServiceDisconnected(name);
    // Hides the button when the update service disconnects, whatever mShowUpdateSetting is.
    if (name.getClassName().equals(UpdateAppService.class.getName())) {
      this.mUpdateBtn.view().setVisibility(View.INVISIBLE);
    }
  }
}
