/*
 * Provides one process-wide RetrofitService that builds its Retrofit and OkHttpClient lazily for
 * the report API. getRetrofit builds the client through getOkHttpClient, so every API interface it
 * creates shares that client and its fixed Accept header. Those interfaces also share a Gson
 * converter using the date format set here and support for RxJava Observable results. The base URL
 * comes from AppConfig on the first build, with "/api/" appended.
 */
package com.ixdanex.finger.net;

import android.support.annotation.NonNull;

import com.ixdanex.finger.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络服务单例类
 */
public class RetrofitService {

    //测试用地址
    private static final String BASE_URL_DEV = "http://203.0.113.140:8080/Radish/public";
    private static final String BASE_URL = "https://report.example:8151";
    /**
     * 单例对象
     *
     * @return singleton
     */
    @NonNull
    public static RetrofitService getInstance() {
        // The holder class is loaded on the first call, so the instance is created once and only
        // when first needed.
        return RetrofitServiceHolder.instance;
    }

    /**
     * Holder单例
     */
    private static class RetrofitServiceHolder {
        public static final RetrofitService instance = new RetrofitService();
    }

    private RetrofitService() {
    }

    private OkHttpClient okHttpClient;
    private Retrofit retrofit;

    @NonNull
    public Retrofit getRetrofit() {
        // Built on the first call and cached; later calls return the same Retrofit, so a change to
        // AppConfig's URL after that is not picked up.
        if (retrofit == null) {

            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();

            retrofit = new Retrofit.Builder()
                    .client(getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(getBaseUrl() + "/api/")
                    .build();
        }
        return retrofit;
    }

    @NonNull
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            okHttpClient = builder
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request()
                                    .newBuilder()
                                    .addHeader("Accept", "application/vnd.radish.v1+json")
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return okHttpClient;
    }

    @NonNull
    public static String getBaseUrl() {
        return AppConfig.getReportApiUrl();
    }
}
