/*
 * Holds the current user as a sticky EventBus event, backed by the User preferences file, where
 * the user is stored as JSON under the data key. getUserSticky returns the posted instance, or
 * builds one from preferences, falling back to the default user, and posts it.
 * getUserStickyAndLogin also posts a LoginEvent when the user is not logged in. After LoginEvent
 * or RegisterEvent change the held user, postStickyAndWriteUser saves a non-empty user and posts
 * it again.
 */
package com.ixdanex.finger.event;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixdanex.finger.bean.UserBean;
import com.ixdanex.finger.event.abs.SimpleEvent;
import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.SharedPreferencesUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户通知事件
 */

public class UserSticky extends SimpleEvent {
    private UserBean user; //用户数据

    /**
     * A null context throws before anything is read; the user is loaded during construction.
     */
    protected UserSticky(@Nullable Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context不能为空");
        }
        readUser(context);
    }

    public boolean isLogined() {
        return getUser() != null && getUser().isLogined();
    }

    public boolean isEmpty() {
        return getUser() == null || getUser().isEmpty();
    }

    public void postStickyAndWriteUser(@Nullable Context context) {
        // An empty user is posted but not saved.
        if (user != null && !user.isEmpty()) {
            writeUser(context);
            getLogger().i("User发生变化，已经持久化");
        }
        postSticky();
    }

    protected void readUser(@Nullable Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context不能为空");
        }
        Map<String, ?> userMap = SharedPreferencesUtil.readSP(context, "User");
        if (userMap != null && userMap.containsKey("data")) {
            // Parses the JSON that writeUser stored; the data entry is cast to String.
            user = (new Gson()).fromJson((String) userMap.get("data"), UserBean.class);
            Log.v("IxdaNex", "读取SP中存储的User成功");
        } else {
            Log.v("IxdaNex", "读取SP中存储的User，但是其中没有内容");
        }

        // If nothing was stored, or the data parsed to null, the default user is used.
        if (getUser() == null) {
            user = UserBean.getDefaultUser(context);
        }

    }

    protected void writeUser(@Nullable Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context不能为空");
        }
        if (getUser() != null) {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("data", (new Gson()).toJson(getUser()));
            Log.v("IxdaNex", "把Usb path保存到SP中");
            SharedPreferencesUtil.writeSP(context, "User", userMap);
        }
    }

    @Nullable
    public UserBean getUser() {
        return user;
    }


    @Nullable
    public static UserSticky getUserStickyAndLogin(Context context) throws NullPointerException {
        UserSticky result = getUserSticky(context);
        UserBean bean = result == null ? null : result.getUser();
        if (bean == null || !bean.isLogined()) {
            // 未登录，发送登录事件
            EventBusUtil.post(new LoginEvent());
        }
        return result;
    }

    @Nullable
    public static UserSticky getUserSticky(Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context不能为空");
        }
        UserSticky result = null;
        EventBus eventBus = EventBusUtil.getEventBus();
        // With no bus, null is returned and nothing is read from preferences.
        if (eventBus != null) {
            // Returns the last posted UserSticky, so callers share and change one instance.
            result = eventBus.getStickyEvent(UserSticky.class);
            /* 没有粘性事件，发送粘性事件 */
            if (result == null) {
                result = new UserSticky(context);
                result.postSticky();
            }
        }
        return result;
    }
}
