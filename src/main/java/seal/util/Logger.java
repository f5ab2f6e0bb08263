/*
 * Gates Android debug logging behind a static flag, which is off by default, with a tag that is
 * this class's name until configured.
 */
package seal.util;

import android.util.Log;

public class Logger {
    private static final String TAG = Logger.class.getName();
    private static String tag = TAG;
    private static boolean enabled = false;

    public static void debug(String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Disabling keeps the previous tag. The tag changes only when enabling.
     */
    public static void configure(boolean enabled, String tag) {
        Logger.enabled = enabled;
        if (enabled) {
            Logger.tag = tag;
        } else {
            Logger.setEnabled(false);
        }
    }
}
