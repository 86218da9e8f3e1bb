/*
 * Describes one finger's record: up to eight image paths, a type and a count of valid images. The
 * paths live in eight separate fields that setPath and getPath address by index 0 to 7, and
 * findUserFp picks one record out of a list by finger index. The setters never update validCount,
 * so UserFpAdjuster recomputes it from the paths after they are filled.
 */
package com.ixdanex.finger.model;

import java.util.List;

public class UserFp {

    private int fingerIndex; // 手指位置
    private int validCount; // 这个指纹有效图片的数目
    private String path_0; // 第一张图片 0 代表第一张
    private String path_1; // 第二张图片
    private String path_2; // 第三张图片
    private String path_3; // 第四张图片
    private String path_4; // 第五张图片
    private String path_5; // 第六张图片
    private String path_6; // 第七张图片
    private String path_7; // 第八张图片
    private String type; // 指纹类型
    public int getFingerIndex() {
        return fingerIndex;
    }
    public void setFingerIndex(int fingerIndex) {
        this.fingerIndex = fingerIndex;
    }
    public String getPath_0() {
        return path_0;
    }
    public void setPath_0(String path_0) {
        this.path_0 = path_0;
    }
    public String getPath_1() {
        return path_1;
    }
    public void setPath_1(String path_1) {
        this.path_1 = path_1;
    }
    public String getPath_2() {
        return path_2;
    }
    public void setPath_2(String path_2) {
        this.path_2 = path_2;
    }
    public String getPath_3() {
        return path_3;
    }
    public void setPath_3(String path_3) {
        this.path_3 = path_3;
    }
    public String getPath_4() {
        return path_4;
    }
    public void setPath_4(String path_4) {
        this.path_4 = path_4;
    }
    public String getPath_5() {
        return path_5;
    }
    public void setPath_5(String path_5) {
        this.path_5 = path_5;
    }
    public String getPath_6() {
        return path_6;
    }
    public void setPath_6(String path_6) {
        this.path_6 = path_6;
    }
    public String getPath_7() {
        return path_7;
    }
    public void setPath_7(String path_7) {
        this.path_7 = path_7;
    }

    /**
     * Maps index 0 to path_0 and so on up to 7 for path_7, so setPath(3, p) writes path_3 only;
     * any other index, negatives included, throws IndexOutOfBoundsException and leaves every field
     * unchanged.
     */
    public void setPath(int index,String path){
        switch(index){
            case 0:
                this.path_0 = path;
                break;
            case 1:
                this.path_1 = path;
                break;
            case 2:
                this.path_2 = path;
                break;
            case 3:
                this.path_3 = path;
                break;
            case 4:
                this.path_4 = path;
                break;
            case 5:
                this.path_5 = path;
                break;
            case 6:
                this.path_6 = path;
                break;
            case 7:
                this.path_7 = path;
                break;
            default:
                throw new IndexOutOfBoundsException();

        }

    }
    /**
     * Reads the slot for the index with the same 0 to 7 mapping as setPath and throws
     * IndexOutOfBoundsException outside it; a slot that was never set returns null.
     */
    public String getPath(int index){
        String result = null;
        switch(index){
            case 0:
                result = this.path_0;
                break;
            case 1:
                result = this.path_1;
                break;
            case 2:
                result = this.path_2;
                break;
            case 3:
                result = this.path_3;
                break;
            case 4:
                result = this.path_4;
                break;
            case 5:
                result = this.path_5;
                break;
            case 6:
                result = this.path_6;
                break;
            case 7:
                result = this.path_7;
                break;
            default:
                throw new IndexOutOfBoundsException();

        }

        return result;
    }

    /**
     * Linear search that returns the first record whose fingerIndex equals the argument, so with
     * duplicates the earliest in the list wins; a null list or no match returns null, which
     * callers must check.
     */
    public static UserFp findUserFp(List<UserFp> userFps, int fingerIndex) {
        if (userFps != null) {
            for (UserFp fp : userFps) {
                if (fp.getFingerIndex() == fingerIndex)
                    return fp;
            }
        }
        return null;
    }
    public int getValidCount() {
        return validCount;
    }
    public void setValidCount(int validCount) {
        this.validCount = validCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
