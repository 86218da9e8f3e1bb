package com.ixdanex.finger.net;

import com.ixdanex.finger.bean.UserBean;

import retrofit2.http.Body;
import retrofit2.http.PUT;

import rx.Observable;

/**
 * 用户认证相关API协议
 */
public interface AuthApi {
    /**
     * 注册
     */
    @PUT("auth/register")
    Observable<UserBean> register(@Body UserBean user);

    /**
     * 登陆
     */
    @PUT("auth/login")
    Observable<UserBean> login(@Body UserBean user);
}
