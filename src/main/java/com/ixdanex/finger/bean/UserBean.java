/*
 * Agent account built either empty or from the agent settings in AppConfig; callers read its state
 * through two checks, one on the token and one on the agent number.
 */
package com.ixdanex.finger.bean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.abs.BaseBean;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.util.StringUtil;

/**
 * 报告服务端的代理商账户，登录、注册时发送，服务端回复时带回 id 和 token
 */
public class UserBean extends BaseBean {
    private Long id;
    private String username; // 代理商编号
    private String password;
    private String name;
    private String email;
    private String phone;
    private String token;
    private String qrCodeImagePath;

    /**
     * 由设置中的代理商信息组成的用户
     */
    public static @NonNull
    UserBean getDefaultUser(@Nullable Context context) {
        // Every call creates a new object from the current settings; id and token stay null, so
        // the result reports not logged in until setToken gives it a non-empty token.
        UserBean user = new UserBean();
        user.username = AppConfig.getProxyId();
        user.password = AppConfig.getPassword();
        user.name = AppConfig.getProxyName();
        user.email = AppConfig.getEmail();
        user.phone = AppConfig.getProxyPhonenum();
        return user;
    }

    /**
     * Logged-in state depends only on token, not on id or username.
     */
    public boolean isLogined() {
        return !StringUtil.isNullOrEmpty(token);
    }

    /**
     * Emptiness is judged by username alone; the other fields don't count.
     */
    public boolean isEmpty() {
        return StringUtil.isNullOrEmpty(username);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setQrCodeImagePath(String qrCodeImagePath) {
        this.qrCodeImagePath = qrCodeImagePath;
    }
}
