/*
 * On each UpdateFunc round, replaces the stored tips with the server's tip list, split by line
 * into a set and committed under "tips" in the "tips" SharedPreferences.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanex.finger.dlg.RestfulUtil;

import java.util.HashSet;
import java.util.Set;

public class UpdateTipsFunc extends UpdateFunc {

    static final String SP_KEY = "tips";

    public UpdateTipsFunc(Context context) {
        super(context);
    }

    @Override
    protected void update() throws Exception {
        String tips = RestfulUtil.RestfulBuilder
                .create("http://www.app-server.example:10001/tips/tips.list")
                .doGet()
                .toUTF8();

        if (tips != null) {
            // As a set, duplicate lines collapse and line order is lost; a null response leaves
            // the stored tips unchanged.
            Set<String> tips_set = new HashSet<>();
            for (String tip : tips.split("\n")) {
                tips_set.add(tip);
            }
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
            sharedPreferences.edit().putStringSet(SP_KEY, tips_set).commit();

            logger.i("获取tips成功");
        }
    }
}
