/*
 * Short summary of a user for lists: identity, basic details as text and a count of valid fingers;
 * CaptureTest finds its user in the list grid by comparing getUuid.
 */
package com.ixdanex.finger.model;

public class UserItem {

    private String uuid;
    private String name;
    private String sex;
    private String birthday;
    /**
     * Lower-case createdate, unlike User's createDate.
     */
    private String createdate;
    /**
     * An int, so it is 0 when never set and can't be null.
     */
    private int valid_finger_count;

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

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public int getValid_finger_count() {
        return valid_finger_count;
    }

    public void setValid_finger_count(int valid_finger_count) {
        this.valid_finger_count = valid_finger_count;
    }
}
