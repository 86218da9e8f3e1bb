/*
 * Converts a server CustomerBean into the old client User. Fields with matching names are copied
 * by serialising the customer to JSON and reading it back as a User. Renamed fields are then set
 * one by one, and sex and country codes are translated through lookup tables that are built on
 * first use. Codes not in a table become null.
 */
package com.ixdanex.finger.bean.helper;

import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.CustomerBean;
import com.ixdanex.finger.bean.abs.BaseHelper;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.TransformUtil;
import com.google.gson.Gson;

import java.util.HashMap;

public class CustomerHelper extends BaseHelper {
    /**
     * Customer 服务端性别转老客户端
     */
    protected static HashMap<String, String> sexMap;
    /**
     * Holds only the code "cn"; any other country code translates to null.
     */
    protected static HashMap<String, String> countryMap;
    public static @Nullable
    String transSex(@Nullable String string) {
        // Built on first call and kept afterwards; there is no locking around this check.
        if (sexMap == null) {
            sexMap = new HashMap<>();
            sexMap.put("man", "男");
            sexMap.put("woman", "女");
        }
        // For example, "man" gives 男, while "other" or null gives null.
        return transValue(sexMap, string);
    }
    public static @Nullable
    String transCountry(@Nullable String string) {

        if (countryMap == null) {
            countryMap = new HashMap<>();
            countryMap.put("cn", "中国");
        }
        return transValue(countryMap, string);
    }

    /**
     * 客户服务端的模型转换为老用户模型<br>
     */
    public static @Nullable
    User customerToOldUser(@Nullable CustomerBean customer, @Nullable Gson aGson) {
        // A null customer yields null and the Gson argument is never touched.
        User result = null;
        if (customer != null) {
            if (aGson == null) {
                aGson = new Gson();
            }
            //转换好基本字段
            result = aGson.fromJson(aGson.toJson(customer), User.class);

            //单独转换那些不同名的字段
            result.setPhonenum(customer.getPhone_number());
            result.setPostalcode(customer.getZip_code());
            // Only the year is kept from the graduation date.
            result.setGraduation_date(
                    TransformUtil.dateToYearString(customer.getGraduation_at()));
            // "2000-01-01" is passed to the converter as the second argument both here and for the
            // create date.
            result.setBirthday(TransformUtil.dateToOldUserDate(customer.getBirthday(),"2000-01-01"));
            result.setProxyId(customer.getAgent_number());
            result.setProxyName(customer.getAgent_name());
            result.setPhonenum(customer.getPhone_number());
            result.setSex(transSex(customer.getSex()));
            result.setCountry(transCountry(customer.getCountry()));

            result.setCreateDate(TransformUtil.dateToOldUserDate(customer.getCreated_at(), "2000-01-01"));

        }
        return result;
    }

    public static @Nullable
    User customerToOldUser(@Nullable CustomerBean customer) {
        // A new Gson is made on every call, so the null-Gson branch above matters only to callers
        // of the two-argument form.
        return customerToOldUser(customer, new Gson());
    }
}
