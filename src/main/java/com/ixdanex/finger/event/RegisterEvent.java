/*
 * Registers the default user through the auth API on a background event; LoginEvent posts it after
 * a 401. A successful reply is merged into the sticky user the same way login merges it: the token
 * is replaced, the id only when present, and the user is then persisted and re-posted. Errors are
 * logged and nothing is retried.
 */
package com.ixdanex.finger.event;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.ServerErrorBean;
import com.ixdanex.finger.bean.UserBean;
import com.ixdanex.finger.event.abs.BackGroundEvent;
import com.ixdanex.finger.net.AuthApi;
import com.ixdanex.finger.net.RetrofitService;

import rx.Subscriber;

/**
 * 用户注册事件
 */

public class RegisterEvent extends BackGroundEvent {
    @Override
    public void doWork(@Nullable final Context context) {
        getLogger().i("用户注册事件触发");

        RetrofitService.getInstance()
                .getRetrofit()
                .create(AuthApi.class)
                .register(UserBean.getDefaultUser(context))
                .subscribe(new Subscriber<UserBean>() {

                    @Override
                    public void onCompleted() {
                        // 不必处理
                    }

                    @Override
                    public void onError(Throwable e) {
                        ServerErrorBean.readHttpException(e);

                        getLogger().e(e, "注册过程中发生未知错误");
                    }

                    @Override
                    public void onNext(UserBean user) {
                        UserSticky userSticky = UserSticky.getUserSticky(context);
                        // Registration never creates a sticky user: with none present, or an empty
                        // one, the returned token is dropped.
                        if (userSticky == null || userSticky.isEmpty() || user == null) {
                            return;
                        }

                        UserBean storedUser = userSticky.getUser();
                        if (storedUser != null) {
                            storedUser.setToken(user.getToken());
                            // A reply without an id leaves the stored id in place.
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
