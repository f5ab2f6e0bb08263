/*
 * Plain serializable holder for a digital seal's descriptive data: serial number, seal text name,
 * the applying, approving and producing organisations, production date, type, material, size,
 * creation and expiry times, and image bytes. All fields are public and set directly; strings
 * start empty and the image array starts null. Being Serializable lets a whole instance travel in
 * an Intent bundle, as RootActivity.go2SealShow does.
 */
package com.selravel.defines;

import java.io.Serializable;

/**
 * 数字印章基本信息类.
 */
public class SealInfo implements Serializable {
    /**
     * 数字印章基本信息的版本号.
     */
    public long revision = 0;

    /**
     * 印章编号.
     */
    public String serial = "";

    /**
     * 印文名称.
     */
    public String name = "";

    /**
     * 印章申请单位中文名称.
     */
    public String userCompanyNameCHS = "";

    /**
     * 印章申请单位备用名称中文名称.
     */
    public String userCompanyNameMIN = "";

    /**
     * 印章申请单位英文名称.
     */
    public String userCompanyNameENG = "";

    /**
     * 印章批准单位名称.
     */
    public String approvalCompanyNameCHS = "";

    /**
     * 生产单位中文名称.
     */
    public String productCompanyNameCHS = "";

    /**
     * 生产单位备用中文名称.
     */
    public String productCompanyNameMIN = "";

    /**
     * 生产单位英文名称.
     */
    public String productCompanyNameENG = "";

    /**
     * 印章出厂日期(启用日期).
     */
    public String productDate = "";

    /**
     * 印章类型.
     */
    public String typeCode = "";

    /**
     * 印章材质.
     */
    public String materialCode = "";

    /**
     * 印章尺寸.
     */
    public String sealSpec = "";

    /**
     * 印章信息生成时间.
     */
    public long createTime = 0;

    /**
     * 印章信息到期时间.
     */
    public long expireTime = 0;

    /**
     * 印章图像数据.
     */
    public byte[] imageBytes = null;

    /**
     * 数字印章基本信息类(Constructor).
     */
    public SealInfo() {
        // A new object always starts at revision 0.
        revision = 0;
    }

    @Override
    public String toString() {
        // Only the string fields appear here; revision, createTime, expireTime and imageBytes are
        // left out, so the text stays short even when image data is present.
        return "SealInfo {"
                + "serial='" + serial + '\''
                + ", name='" + name + '\''
                + ", userCompanyNameCHS='" + userCompanyNameCHS + '\''
                + ", userCompanyNameMIN='" + userCompanyNameMIN + '\''
                + ", userCompanyNameENG='" + userCompanyNameENG + '\''
                + ", approvalCompanyNameCHS='" + approvalCompanyNameCHS + '\''
                + ", productCompanyNameCHS='" + productCompanyNameCHS + '\''
                + ", productCompanyNameMIN='" + productCompanyNameMIN + '\''
                + ", productCompanyNameENG='" + productCompanyNameENG + '\''
                + ", productDate='" + productDate + '\''
                + ", typeCode='" + typeCode + '\''
                + ", materialCode='" + materialCode + '\''
                + ", sealSpec='" + sealSpec + '\''
                + '}';
    }
}
