/*
 * Holds fixed server base-URL lists for each region and picks one by a case-insensitive region
 * name.
 */
package seal.util;

public class ServerUrls {
    // 全局服务器
    public static final String[] NATION_URLS = {
            "http://203.0.113.2:7081",
    };

    // 广西服务器
    public static final String[] GUANGXI_URLS = {
            "http://203.0.113.1:10002",
            "http://203.0.113.2:7081",
    };

    // 本地测试服务器
    public static final String[] LOCAL_URLS = {
            "http://192.168.1.18:8080",
    };

    /**
     * Unknown names fall back to the national list, and the local list is never returned here. A
     * null address throws when equalsIgnoreCase is called on it.
     */
    public static String[] getUrls(String address) {
        if (address.equalsIgnoreCase("guangxi")){
            return GUANGXI_URLS;
        } else if (address.equalsIgnoreCase("nation")) {
            return NATION_URLS;
        }
        return NATION_URLS;
    }
}
