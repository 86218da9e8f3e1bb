/*
 * A handler-driven form of the tip refresh. Each run fetches the tip list, stores its lines as a
 * set under "tips" in the "tips" SharedPreferences, and reposts itself on the given handler. The
 * delay is SECONDS(60 * 60) after success and SECONDS(60 * 5) after a network or authentication
 * failure.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.RestfulUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.auth.AuthenticationException;

public class UpdateTipsRunnable extends ServiceRunnable {
    public UpdateTipsRunnable(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public void run() {
        try {
            String tips = RestfulUtil.RestfulBuilder
                    .create(AppConfig.getAppServerUrl() + "/tips/tips.list")
                    .doGet()
                    .toUTF8();

            if (tips != null) {
                Set<String> tips_set = new HashSet<>();
                for (String tip : tips.split("\n")) {
                    tips_set.add(tip);
                }
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("tips", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putStringSet("tips", tips_set);
                // apply saves in the background and does not block this run.
                edit.apply();

                logger.i("获取tips成功");
            }
            mHandler.postDelayed(this, SECONDS(60 * 60));
        } catch (IOException | AuthenticationException e) {
            logger.e(e, "获取tips失败");
            // Only IOException and AuthenticationException lead to this shorter retry.
            mHandler.postDelayed(this, SECONDS(60 * 5));
        }
    }
}
