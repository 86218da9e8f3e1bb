/*
 * Holds the fields of a report request and can be reset to defaults through the static initObject,
 * which takes the type from ReportTypeUtil.
 */
package com.ixdanex.finger.model;

import android.content.Context;

import com.ixdanex.finger.util.ReportTypeUtil;

import java.io.Serializable;

public class ReportReq implements Serializable{
    private static final long serialVersionUID = -450121529314662090L;

    /**
     * 请求类型
     */
    private String type;
    /**
     * 紧急状态
     */
    private int urgent_hour;
    /**
     * 请求时间
     */
    private String req_time;
    /**
     * 附加信息
     */
    private transient String attach_info;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUrgent_hour() {
        return urgent_hour;
    }

    public void setUrgent_hour(int urgent_hour) {
        this.urgent_hour = urgent_hour;
    }

    public String getReq_time() {
        return req_time;
    }

    public void setReq_time(String req_time) {
        this.req_time = req_time;
    }

    /**
     * attach_info is transient, so Java serialization leaves it out and it comes back null after
     * deserializing.
     */
    public String getAttach_info() {
        return attach_info;
    }

    public void setAttach_info(String attach_info) {
        this.attach_info = attach_info;
    }

    /**
     * Resets attach_info to an empty string, urgent_hour to 0 and type to the first key from
     * ReportTypeUtil.getKeys, which must therefore return at least one key; req_time keeps its
     * value, and the given object is changed in place and returned.
     */
    public static ReportReq initObject(Context context, ReportReq target) {
        target.setAttach_info("");
        target.setType(ReportTypeUtil.getKeys(context).get(0));
        target.setUrgent_hour(0);

        return target;
    }
}
