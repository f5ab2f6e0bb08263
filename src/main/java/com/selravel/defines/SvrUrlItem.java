package com.selravel.defines;

/**
 * 服务端地址项: a server's title and address.
 */
public class SvrUrlItem {
    private String title;
    private String url;

    public SvrUrlItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The line shown in the server list.
     */
    public String getText() {
        return title + "\n" + url;
    }
}
