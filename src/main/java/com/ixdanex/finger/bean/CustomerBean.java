/*
 * Plain customer record that CustomerBeanDao maps onto the CUSTOMER_BEAN table. The DAO reads
 * every field through these getters when it binds an insert or update, and it fills them through
 * the setters when it reads a cursor. Field order follows the ordinals in
 * CustomerBeanDao.Properties. The three Date fields are stored there as epoch milliseconds in
 * INTEGER columns.
 */
package com.ixdanex.finger.bean;

import java.util.Date;

/**
 * 报告服务端的客户记录，由 CustomerBeanDao 存取，同名字段经 Gson 转为 User
 */
public class CustomerBean {

    /**
     * Null until the row is first inserted; CustomerBeanDao.updateKeyAfterInsert then writes the
     * SQLite row id here, and hasKey uses it to tell stored records from new ones.
     */
    private Long id;
    /**
     * Maps to a UNIQUE column, so plain inserts can't store two records with the same non-null
     * value.
     */
    private String uuid;
    private String name;
    private String sex;
    /**
     * Kept to the millisecond: the DAO binds getTime(), so a time of day survives a round trip,
     * and a null date is stored as NULL rather than 0.
     */
    private Date birthday;
    /**
     * Field names keep their underscores, so the accessors are getPhone_number and the like, and
     * the DAO calls them by exactly these names.
     */
    private String phone_number;
    private String email;
    private String certificate;
    private String address;
    private String zip_code;
    private String country;
    private String school;
    private String major;
    private String degree;
    private Date graduation_at;
    private String agent_number;
    private String agent_name;
    private Date created_at;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZip_code() {
        return zip_code;
    }

    public void setZip_code(String zip_code) {
        this.zip_code = zip_code;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public Date getGraduation_at() {
        return graduation_at;
    }

    public void setGraduation_at(Date graduation_at) {
        this.graduation_at = graduation_at;
    }

    public String getAgent_number() {
        return agent_number;
    }

    public void setAgent_number(String agent_number) {
        this.agent_number = agent_number;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }
}
