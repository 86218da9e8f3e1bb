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
        Response mResponse = chain.proceed(chain.request());
        Log.v("IxdaNex", getLog(chain, mResponse));
        return mResponse;
    }

    /**
     * 拼接请求与响应的日志内容
     */
    private String getLog(Chain chain, Response mResponse) throws IOException {
        String mLog = "网络访问\n";
        if (chain != null) {
            Request mRequest = chain.request();
            if (mRequest != null) {
                mLog += "Request\n";
                mLog += "Url：" + mRequest.url() + "\n";
                mLog += "Method：" + mRequest.method() + "\n";
                mLog += headersLog(mRequest.headers());
                mLog += bodyLog(mRequest.body());
            }
            if (mResponse != null) {
                mLog += "\nResponse\n";
                mLog += headersLog(mResponse.headers());
                mLog += "Code：" + mResponse.code() + "\n";
                mLog += "Message：" + mResponse.message() + "\n";
                mLog += "Body：" + mResponse.peekBody(Long.MAX_VALUE).string() + "\n";
            }
        } else {
            mLog += "没有获取到网络访问内容\n";
        }
        mLog += "================================================================================";
        return mLog;
    }

    private String headersLog(Headers headers) {
        String mLog = "Headers：\n";
        if (headers != null)
            for (String key : headers.names()) {
                // 不在日志中输出认证凭据
                String value = "Authorization".equalsIgnoreCase(key) ? "***" : headers.get(key);
                mLog += key + "：" + value + "\n";
            }
        return mLog;
    }

    private String bodyLog(RequestBody body) {
        String mLog = "Body：\n";
        if (body != null) {
            MediaType mMediaType = body.contentType();
            mLog += mMediaType == null ? "" : "Content-Type：" + mMediaType.toString() + "\n";
        }
        return mLog;
    }

}
