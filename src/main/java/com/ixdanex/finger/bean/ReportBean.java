/*
 * Data holder for a report on a customer: id, type, agent name, number, email and phone, an
 * undocumented state number, validity, urgency, remarks, owning customer's uuid and timestamps.
 */
package com.ixdanex.finger.bean;

public class ReportBean {

    /**
     * id
     */
    private int id;

    /**
     * 类型
     */
    private String type;

    /**
     * 代理人姓名
     */
    private String agent_name;

    /**
     * 代理人编号
     */
    private String agent_number;

    /**
     * 代理人 email
     */
    private String agent_email;

    /**
     * 代理人电话号码
     */
    private String agent_phone;

    private int state;

    /**
     * 是否有效
     */
    private boolean is_effective;

    /**
     * 紧急程度
     */
    private int urgent_time;

    /**
     * 备注
     */
    private String remarks;

    /**
     * 被关联的customer模型的uuid
     */
    private String customer_uuid;

    /**
     * 资源创建的时间
     */
    private String created_at;

    /**
     * 资源最后的更新时间
     */
    private String updated_at;

}
