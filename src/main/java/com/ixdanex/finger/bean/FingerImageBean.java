/*
 * Data holder for one fingerprint image: its index, finger number, image string, validity and
 * qualification flags with a reason, owning customer's uuid and timestamps.
 */
package com.ixdanex.finger.bean;

public class FingerImageBean {
    /**
     * 指纹图片索引
     */
    private int finger_image_index;

    /**
     * 手指编号
     */
    private int finger_index;

    /**
     * 指纹图像
     */
    private String image;

    /**
     * 图片是否有效
     */
    private boolean is_effective;

    /**
     * 是否合格
     */
    private boolean is_qualified;

    /**
     * 不合格理由
     */
    private String unqualified_reason;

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
