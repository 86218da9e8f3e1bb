/*
 * Holds login details for the user service and fetches a token from its login endpoint, caching it
 * until clearToken is called. defaults returns one shared instance, so all of its callers share a
 * single cached token, while newInstance gives a separate cache.
 */
package com.ixdanex.finger.util;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.RestfulUtil;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;

public class TokenContext {
    private static TokenContext __defaultContext = new TokenContext(
            AppConfig.getUserServiceUrl() + "/loginsys/login",
            "sys",
            "YOUR_PASSWORD");

    public static TokenContext defaults() {
        return __defaultContext;
    }

    public static TokenContext newInstance() {
        return new TokenContext(
                AppConfig.getUserServiceUrl() + "/loginsys/login",
                "sys",
                "YOUR_PASSWORD");
    }


    private String loginUrl;
    private String username;
    private String password;
    private String token;

    private TokenContext(String loginUrl, String username, String password) {
        this.loginUrl = loginUrl;
        this.username = username;
        this.password = password;
    }

    /**
     * Synchronized so concurrent callers trigger at most one login while a token is cached; the
     * UTF-8 response body becomes the token, and a failed login leaves it null so the next call
     * retries.
     */
    public synchronized String requestToken() throws IOException, AuthenticationException {
        if (token == null) {
            token = RestfulUtil.RestfulBuilder.create(loginUrl)
                    .appendUrlParams("username", username)
                    .appendUrlParams("password", password)
                    .setHeader("Content-Type", "application/json;charset=UTF-8")
                    .doGet()
                    .toUTF8();
        }
        return token;
    }

    public void clearToken() {
        token = null;
    }
}
