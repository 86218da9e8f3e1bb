/*
 * Flat model of one captured person: everything is a String except the netUpdate flag, the list of
 * fingerprint records and the report request, so dates, age and codes are carried as text with no
 * parsing or checks. The CustomerBean comment says same-named fields convert from it to this
 * class. uuid, name, sex, birthday, certificate, address, email, country, school, major and degree
 * match by name. phonenum, postalcode, graduation_date, createDate, proxyId and proxyName differ
 * from CustomerBean's phone_number, zip_code, graduation_at, created_at, agent_number and
 * agent_name.
 */
package com.ixdanex.finger.model;

import java.util.ArrayList;
import java.util.List;

public class User {

    /**
     * Identifies the person; CaptureTest uses it as the key for both the user row and its
     * fingerprint records.
     */
    private String uuid;
    private String name;
    private String sex;
    /**
     * Text here where CustomerBean holds a Date; DateUtil.parser can read forms such as 1999-08-15
     * or 1999/8/15 from it.
     */
    private String birthday;
    /**
     * A field of its own; nothing in this class derives it from birthday.
     */
    private String age;
    private String certificate;
    private String guardian;
    private String school;
    private String major;
    private String degree;
    private String graduation_date;
    private String phonenum;
    /**
     * Named createDate here but createdate in UserItem.
     */
    private String createDate;
    private String email;
    private String country;
    private String postalcode;
    private String address;
    /**
     * proxyId, proxyName and proxyPhonenum share their names with AppConfig's getProxyId,
     * getProxyName and getProxyPhonenum.
     */
    private String proxyId;
    private String proxyName;
    private String proxyPhonenum;
    private String introducer;
    private String bloodType;
    private String hobby;
    private String position;
    private String profession;
    /**
     * Primitive, so it is false on a new object.
     */
    private boolean netUpdate;
    /**
     * Starts as an empty list, so getUserFps never returns null unless setUserFps was given null;
     * the getter hands out this same list, so a caller that adds to it changes the user.
     */
    private List<UserFp> userFps = new ArrayList<UserFp>();
    /**
     * Null until set.
     */
    private ReportReq reportReq;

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

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getGuardian() {
        return guardian;
    }

    public void setGuardian(String guardian) {
        this.guardian = guardian;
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

    public String getGraduation_date() {
        return graduation_date;
    }

    public void setGraduation_date(String graduation_date) {
        this.graduation_date = graduation_date;
    }

    public String getPhonenum() {
        return phonenum;
    }

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProxyId() {
        return proxyId;
    }

    public void setProxyId(String proxyId) {
        this.proxyId = proxyId;
    }

    public String getProxyName() {
        return proxyName;
    }

    public void setProxyName(String proxyName) {
        this.proxyName = proxyName;
    }

    public String getProxyPhonenum() {
        return proxyPhonenum;
    }

    public void setProxyPhonenum(String proxyPhonenum) {
        this.proxyPhonenum = proxyPhonenum;
    }

    public String getIntroducer() {
        return introducer;
    }

    public void setIntroducer(String introducer) {
        this.introducer = introducer;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public boolean isNetUpdate() {
        return netUpdate;
    }

    public void setNetUpdate(boolean netUpdate) {
        this.netUpdate = netUpdate;
    }

    public List<UserFp> getUserFps() {
        return userFps;
    }

    public void setUserFps(List<UserFp> userFps) {
        // Stores the given list itself rather than a copy, so the caller's later changes to it
        // show through.
        this.userFps = userFps;
    }

    public ReportReq getReportReq() {
        return reportReq;
    }

    public void setReportReq(ReportReq reportReq) {
        this.reportReq = reportReq;
    }
}
