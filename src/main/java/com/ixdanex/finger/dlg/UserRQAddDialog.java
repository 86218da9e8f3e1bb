/*
 * Shows a QR code for adding a user and closes once a phone has granted access by scanning it.
 * Each showing, onStart makes a fresh uuid and access token, then starts two async funcs through a
 * new FuncTool. One builds the server URL that goes into the QR code and hands the bitmap to a UI
 * func. The other polls the token's status and, on a grant, passes the uuid to the add service and
 * dismisses. A 60-second countdown on the cancel button runs alongside, and onStop tears the
 * per-showing objects down.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixdanex.finger.R;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.qrcode.QrCodeUtil;
import com.ixdanex.finger.service.UserQrAddService;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.TokenContext;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.event.Func0;
import com.ixdanex.finger.util.event.Func1;
import com.ixdanex.finger.util.event.Func3;
import com.ixdanex.finger.util.event.FuncTool;
import com.ixdanex.finger.util.event.Sync;
import com.ixdanex.finger.util.event.SyncType;

import java.util.UUID;

public class UserRQAddDialog extends Dialog {
    private ViewLoader<ImageView> mImageView = new ViewLoader<>(this, R.id.img);
    private ViewLoader<Button> mNegativeBtn = new ViewLoader<>(this, R.id.btn_cancel);

    /**
     * Must be set before a scan is granted, because the polling func hands mUuid to it at that
     * point.
     */
    private UserQrAddService.IUserAddService mUserAddService;

    /**
     * Both are regenerated in every onStart. The uuid goes into the QR URL and to the add service;
     * the token is what the poll checks.
     */
    private String mUuid = null;
    private String mToken = null;

    private WaitingDialogProxy mWaitingDialogProxy;
    private FuncTool mFuncTool;
    /**
     * Seconds left before the dialog cancels itself; reset to 60 on every showing.
     */
    private int counter = 60;
    // The countdown of the current showing; a chain left from an earlier showing sees another
    // runnable here and stops.
    private Runnable mCountdown;

    public UserRQAddDialog(Context context) {
        super(context);
    }

    public void setUserQrAddService(UserQrAddService.IUserAddService userAddService) {
        this.mUserAddService = userAddService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.dlg_adduser_by_qr);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWaitingDialogProxy = WaitingDialogProxy.create(getContext());
        mFuncTool = FuncTool.create(mWaitingDialogProxy);
        mUuid = UUID.randomUUID().toString();
        mToken = UUID.randomUUID().toString();
        mNegativeBtn.view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFuncTool.run(mDismissFunc);
            }
        });
        // The QR request and the poll start together as separate async funcs, so polling does not
        // wait for the image to appear.
        mFuncTool.run(mRequestQrImageFunc, mUuid, mToken, mContext);
        mFuncTool.run(mWaitingScanFunc, mToken);

        // Count down on the cancel button once per second and close the dialog at zero
        counter = 60;
        mNegativeBtn.view().post(mCountdown = new Runnable() {
            @Override
            public void run() {
                if (mCountdown != this) {
                    return;
                }
                String fmt = mContext.getString(R.string.cancel_fmt);
                mNegativeBtn.view().setText(String.format(fmt, --counter));
                // Nothing is rescheduled at zero, so the chain of posted runnables ends with the
                // cancel, or at its next run once the dialog has stopped or been shown again.
                if (counter == 0) {
                    cancel();
                } else {
                    mNegativeBtn.view().postDelayed(this, 1000);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // All three are created again in onStart, so they are torn down here to match.
        mWaitingDialogProxy.destroy();
        mFuncTool.exit();
        mCountdown = null;
        super.onStop();
    }

    private Func3<String, String, Context> mRequestQrImageFunc = new Func3<String, String, Context>() {
        @Override
        @Sync(SyncType.ASYNC)
        public void func(String uuid, String access_token, Context context) {
            try {
                // The uuid is a path segment; the server token and this showing's access token are
                // appended as query parameters.
                String url = String.format("%s/usersys/v1/sys/fpuser/%s", AppConfig.getQrServiceUrl(), uuid);
                TokenContext tokenContext = TokenContext.newInstance();
                String token = tokenContext.requestToken();
                url = RestfulUtil.RestfulBuilder
                        .create(url)
                        .appendUrlParams("tocken", token)
                        .appendUrlParams("access_tocken", access_token)
                        .getFormatedUrl();
                // Encodes the whole URL, parameters included, as a 200 by 200 bitmap, which the UI
                // func then places in the image view.
                Bitmap qr = QrCodeUtil.createQrCode(url, 200, 200);
                mFuncTool.run(mSetQrImageFunc, qr);
            } catch (Exception e) {
                String msg = context.getString(R.string.error_create_qr_code);
                UserRQAddDialog.this.logger.e(e, msg);
                Toast.show(mContext, msg);
            }
        }
    };

    private Func1<Bitmap> mSetQrImageFunc = new Func1<Bitmap>() {
        @Override
        @Sync(SyncType.UI)
        public void func(Bitmap bmp) {
            mImageView.view().setImageBitmap(bmp);
        }
    };

    // Polls the server until the access token has been granted by a scan
    private Func1<String> mWaitingScanFunc = new Func1<String>() {
        @Override
        @Sync(SyncType.ASYNC)
        public void func(String access_token) {
            // Only an InterruptedException, from throwInterrupt or the sleep, leaves the loop. Any
            // other error is logged and the next poll follows.
            while (true) {
                try {
                    throwInterrupt();
                    String url = String.format("%s/usersys/v1/access_tocken/%s", AppConfig.getQrServiceUrl(), access_token);
                    String response = RestfulUtil.RestfulBuilder.create(url).doGet().toUTF8();
                    // Only a body equal to "true", ignoring case, counts as granted; anything else
                    // keeps polling.
                    boolean access = Boolean.parseBoolean(response);
                    if (access) {
                        mUserAddService.addUuid(mUuid);
                        mFuncTool.run(mDismissFunc);
                    }
                    // Polls about every 300 ms between requests.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    UserRQAddDialog.this.logger.e(e, "");
                    break;
                } catch (Exception e) {
                    UserRQAddDialog.this.logger.e(e, "");
                }
            }
        }
    };

    private Func0 mDismissFunc = new Func0() {
        @Override
        @Sync(SyncType.UI)
        public void func() {
            UserRQAddDialog.this.cancel();
        }
    };
}
