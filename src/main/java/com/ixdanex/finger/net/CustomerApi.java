package com.ixdanex.finger.net;

import com.ixdanex.finger.event.SyncCustomerEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * 网络拉取端点信息接口
 */
public interface CustomerApi {

    /**
     * 增量拉取终端信息
     *
     * @param timestamp 时间戳，表示从某一时间点开始增量更新
     */
    @GET("customers/{timestamp}")
    Call<SyncCustomerEvent.CustomerBeanIncremental> incrementalGet(@Header("Authorization") String token, @Path("timestamp") long timestamp);
}
