/*
 * Logs the default user in through the auth API on a background event and merges the reply into
 * the shared sticky user. A 401 error posts a RegisterEvent, and any other error is only logged.
 * On success the token, and the id when the reply has one, are copied onto the user held by
 * UserSticky. That user is then written to preferences and posted again as a sticky event.
 */
package com.ixdanex.finger.event;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.ServerErrorBean;
import com.ixdanex.finger.bean.UserBean;
import com.ixdanex.finger.event.abs.BackGroundEvent;
import com.ixdanex.finger.net.AuthApi;
import com.ixdanex.finger.net.RetrofitService;
import com.ixdanex.finger.util.EventBusUtil;

import rx.Subscriber;

/**
 * 登录事件
 */

public class LoginEvent extends BackGroundEvent {
    @Override
    public void doWork(@Nullable final Context context) {
        getLogger().i("用户登录事件触发");

        // The login payload is built from the default user, not from the user held by UserSticky.
        UserBean defaultUser = UserBean.getDefaultUser(context);

        // 请求用户信息
        RetrofitService.getInstance()
                .getRetrofit()
                .create(AuthApi.class)
                .login(defaultUser)
                .subscribe(new Subscriber<UserBean>() {

                    @Override
                    public void onCompleted() {
                        // 不必处理
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 判断是否因为该用户没有注册发生的登录错误
                        ServerErrorBean error = ServerErrorBean.readHttpException(e);
                        // A 401 is treated as an unregistered user, which starts registration;
                        // RegisterEvent's success handler stores the token the same way this one
                        // does.
                        if (error.getStatus_code() == 401) {
                            EventBusUtil.post(new RegisterEvent()); // 发送注册事件
                        } else {
                            //  未知错误
                            getLogger().e(e, "登录过程中发生未知错误");
                        }
                    }

                    @Override
                    public void onNext(UserBean user) {
                        UserSticky userSticky = UserSticky.getUserSticky(context);
                        // Nothing is saved when there is no sticky user, when it is empty, or when
                        // the body is null; getUserSticky throws NullPointerException for a null
                        // context.
                        if (userSticky == null || userSticky.isEmpty() || user == null) {
                            return;
                        }

                        UserBean storedUser = userSticky.getUser();
                        if (storedUser != null) {
                            storedUser.setToken(user.getToken());
                            // The token is always overwritten, even with null, while a missing id
                            // in the reply keeps the stored one.
                            if (user.getId() != null) {
                                storedUser.setId(user.getId());
                            }
                        }

                        // 发生变化，持久化数据
                        userSticky.postStickyAndWriteUser(context);
                    }
                });
    }

}
