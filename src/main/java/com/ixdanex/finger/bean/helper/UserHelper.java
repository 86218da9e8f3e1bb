/*
 * Builds a QR code for a user that leads to a remote customer-creation address made from the
 * Retrofit base URL and the user's id. It also gives a text description of that address. It can
 * write the QR image as a 400 by 400 PNG to a fixed file under the work directory. The Observable
 * form does this on subscription: it writes the image, stores its path on the sticky's user, posts
 * the sticky through EventBusUtil and emits the user. The logger is created lazily into the static
 * field inherited from BaseHelper.
 */
package com.ixdanex.finger.bean.helper;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.UserBean;
import com.ixdanex.finger.bean.abs.BaseHelper;
import com.ixdanex.finger.config.ConfigUtil;
import com.ixdanex.finger.event.UserSticky;
import com.ixdanex.finger.net.RetrofitService;
import com.ixdanex.finger.qrcode.QrCodeUtil;
import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;

public class UserHelper extends BaseHelper {

    public static @Nullable
    String getUserQrCodeDescribe(@Nullable UserBean user) {
        String result = null;
        if (user != null) {
            // The description is null whenever the path is, that is, for a null user or a user
            // without an id.
            String path = getUserQrCodePath(user);
            if (path != null) {
                result = "浏览器输入 " + path + " 可以远程创建用户";
            }
        }
        return result;
    }

    public static @Nullable
    String getUserQrCodePath(@Nullable UserBean user) {
        String result = null;
        if (user != null&&user.getId()!=null) {
            // For example, a base URL B and id 7 give B/customer/qr/create/7.
            result = RetrofitService.getBaseUrl() + "/customer/qr/create/" + user.getId();
        }
        return result;
    }
    public static Observable<UserBean> createUserQrCodeImage(
            final UserSticky userSticky){
        // Nothing runs until subscription, and then it runs on the subscribing thread, since no
        // scheduler is chosen here.
        return Observable.create(new Observable.OnSubscribe<UserBean>() {
            @Override
            public void call(Subscriber<? super UserBean> subscriber) {
                try {
                    UserBean user=null;
                    if(userSticky!=null) {
                        user = userSticky.getUser();
                    }
                    if (user!= null&&user.getId()!=null) {
                        // A fixed file name, so each run replaces the image written by the
                        // previous one.
                        File qrImage = new File(ConfigUtil.getWorkdir() + "/asset/UserAddCustomer.png");
                        //生成二维码
                        UserHelper.createUserQrCodeImage(UserHelper.getUserQrCodePath(user), qrImage);
                        //给观察者发送一个 UserSticky
                        userSticky.getUser().setQrCodeImagePath(qrImage.getAbsolutePath());
                        // Posts the same sticky object, which now carries the image path on its
                        // user.
                        EventBusUtil.postSticky(userSticky);
                        subscriber.onNext(user);
                    }else{
                        // A missing sticky, user or id is reported as a NullPointerException
                        // rather than an emitted value.
                        subscriber.onError(
                                new NullPointerException("无效的User，不能创建二维码"));
                    }

                } catch (Exception e) {
                    getLogger().e(e, "创建二维码时发生异常");
                    subscriber.onError(e);
                }

                subscriber.onCompleted();
            }
        });
    }

    static public @Nullable
    File createUserQrCodeImage(@Nullable String qrMessage,
                               @Nullable File image) throws Exception {
        // The target is prepared before drawing. A null file throws, an existing file is deleted,
        // and a missing parent folder is created. Each failure throws a NullPointerException with
        // its reason.
        if (image == null) {
            throw new NullPointerException("必须制定一个图片保存位置");
        }
        if (image.exists()) {
            if (!image.delete()) {
                throw new NullPointerException("旧文件无法删除");
            }
        } else if (image.getParentFile() != null && !image.getParentFile().exists()) {
            if (!image.getParentFile().mkdirs()) {
                throw new NullPointerException("无法创建父文件夹");
            }
        }
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            getLogger().i("生成二维码图片的内容为：" + qrMessage);
            bitmap = QrCodeUtil.createQrCode(qrMessage, 400, 400);
            out = new FileOutputStream(image);
            // PNG is lossless, so the quality value 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (out != null) {
                out.close();
            }
        }
        return image;
    }

    private static @NonNull
    Logger getLogger() {
        // Reuses whatever logger is already in the shared static field, and otherwise creates one
        // for UserHelper.class and stores it there.
        Logger result = mLogger;
        if (result == null) {
            result = Logger.getInstance(UserHelper.class);
            mLogger = result;
        }
        return result;
    }

}
