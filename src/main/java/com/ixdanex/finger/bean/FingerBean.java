/*
 * Data holder for one finger of a customer record: its index, validity, image count, composite
 * quality, automatic and manual analysis results, owning customer's uuid and timestamps. Every
 * field is private and no accessors are declared here.
 */
package com.ixdanex.finger.bean;

public class FingerBean {
    /**
     * 手指编号
     */
    private int finger_index;

    /**
     * 指纹有效
     */
    private boolean is_effective;

    /**
     * 指纹图片数量
     */
    private int finger_image_count;

    /**
     * 此指纹合成图片的质量
     */
    private int quality;

    /**
     * 自动分析类型
     */
    private String auto_type;

    /**
     * 自动分析vrc计数
     */
    private int auto_vrc;

    /**
     * 标注
     */
    private String inspector;

    /**
     * 识别
     */
    private String analysts;

    /**
     * 审核类型
     */
    private String type;

    /**
     * vrc计数
     */
    private int vrc;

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
