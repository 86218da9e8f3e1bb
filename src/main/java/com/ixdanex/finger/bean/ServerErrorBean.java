/*
 * Carries an error reply from the server and builds one from a failed request. readHttpException
 * accepts any Throwable: for a Retrofit HttpException it reads the error body as text and parses
 * it with Gson into this type, then overwrites resCode and resMessage with the HTTP status and the
 * exception's message. Any other input, null included, yields an empty instance. status_code and
 * message can only be filled from the parsed body.
 */
package com.ixdanex.finger.bean;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.abs.BaseBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import retrofit2.adapter.rxjava.HttpException;

public class ServerErrorBean extends BaseBean {
    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    /**
     * 状态码
     */
    private int status_code;

    @Nullable
    public String getResMessage() {
        return resMessage;
    }

    public void setResMessage(@Nullable String resMessage) {
        this.resMessage = resMessage;
    }

    @Nullable
    private String resMessage;
    @Nullable
    private String message;
    private int resCode;

    @Nullable
    public String getMessage() {
        return message;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }
    /**
     * Never returns null. A body that is missing, unreadable, blank or not valid JSON still yields
     * an instance carrying the HTTP code and message.
     */
    public static @NonNull
    ServerErrorBean readHttpException(@Nullable Throwable t) {
        ServerErrorBean result = null;
        // The instanceof test is also false for null, so a null argument skips straight to the
        // empty fallback.
        if (t != null && t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            String message = null;
            try {
                if (httpException.response() != null && httpException.response().errorBody() != null) {
                    message = httpException.response().errorBody().string();
                }
            } catch (IOException e) {
                // On a read failure message stays null, so parsing is skipped and the fallback
                // below builds the bean.
                getLogger().e("IxdaNex", "尝试从一个 HttpException 中获取 errorBody 失败，errorBody 可能不能被格式化为 string");
            }
            // Whitespace-only bodies are treated as empty and not handed to Gson.
            if (message != null && !message.trim().equals("")) {
                try {
                    Gson gson = new Gson();
                    result = gson.fromJson(message, ServerErrorBean.class);
                } catch (JsonSyntaxException e) {
                    getLogger().e("IxdaNex", "尝试把 HttpException 中的 errorBody 转换为 ServerErrorBean 失败");
                }
            }
            if (result == null) {
                result = new ServerErrorBean();
            }
            // Set after parsing, so any resCode or resMessage key in the body is replaced; for
            // example, a 404 whose body is {"message":"x"} ends with message "x" and resCode 404.
            result.setResCode(httpException.code());
            result.setResMessage(httpException.getLocalizedMessage());
        }
        // Reached with a null result only when t was not an HttpException.
        if (result == null) {
            result = new ServerErrorBean();
        }
        return result;
    }
}
