package com.selravel.defines;

/**
 * 数字印章附加信息.
 */
public class Text {
    /**
     * 数字印章附加信息（例如一段文字）.
     */
    public String text = "";
}
