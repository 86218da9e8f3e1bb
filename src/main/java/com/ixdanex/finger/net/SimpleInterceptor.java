/*
 * Logs each HTTP exchange at verbose level. intercept lets the request run first, then getLog
 * builds one text block from the request URL, method, headers and content type and from the
 * response headers, status and body. The headers and the request body go through two helpers.
 */
package com.ixdanex.finger.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 用于简单的网络拦截和日志显示
 */
public class SimpleInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request is sent before anything is logged, so a failing call throws here and logs
        // nothing.
        Response response = chain.proceed(chain.request());
        Log.v("IxdaNex", getLog(chain, response));
        return response;
    }

    /**
     * 拼接请求与响应的日志内容
     */
    private String getLog(Chain chain, Response response) throws IOException {
        String log = "网络访问\n";
        if (chain != null) {
            Request request = chain.request();
            if (request != null) {
                log += "Request\n";
                log += "Url：" + request.url() + "\n";
                log += "Method：" + request.method() + "\n";
                log += headersLog(request.headers());
                log += bodyLog(request.body());
            }
            if (response != null) {
                log += "\nResponse\n";
                log += headersLog(response.headers());
                log += "Code：" + response.code() + "\n";
                log += "Message：" + response.message() + "\n";
                // peekBody copies the body into a separate buffer and leaves the returned
                // response's body unread for the caller; with Long.MAX_VALUE the whole body is
                // held in memory.
                log += "Body：" + response.peekBody(Long.MAX_VALUE).string() + "\n";
            }
        } else {
            log += "没有获取到网络访问内容\n";
        }
        log += "================================================================================";
        return log;
    }

    private String headersLog(Headers headers) {
        String log = "Headers：\n";
        if (headers != null)
            for (String key : headers.names()) {
                // 不在日志中输出认证凭据
                String value = "Authorization".equalsIgnoreCase(key) ? "***" : headers.get(key);
                log += key + "：" + value + "\n";
            }
        return log;
    }

    private String bodyLog(RequestBody body) {
        String log = "Body：\n";
        // Only the content type is logged, never the body bytes; a body without a type adds
        // nothing after the label.
        if (body != null) {
            MediaType mediaType = body.contentType();
            log += mediaType == null ? "" : "Content-Type：" + mediaType.toString() + "\n";
        }
        return log;
    }

}
