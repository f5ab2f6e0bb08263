package com.selravel.defines;

/**
 * 数字印章图像数据对象.
 */
public class ImageData {
    /**
     * 数字印章图像数据.
     */
    public byte[] bytes = null;
}
