/*
 * Application object that holds process-wide state for every screen. It keeps a stack of live
 * activities so they can be finished together, a shared text log buffer, a private
 * SharedPreferences store with typed read and write helpers, the telephony service for SIM
 * queries, and an untyped reader tag object. onCreate obtains the preferences and telephony
 * references, so the read, write, isKeyExist and SIM methods depend on it having run. It also
 * builds timestamped log file paths under external storage.
 */
package seal.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import seal.util.Logger;

/**
 * Demo核心类.
 * singleton object in memory accessed by all activities and services in the same process
 * BaseApplication exists the whole time your application is running.
 */
public class BaseApplication extends Application {
    private static final String TAG = BaseApplication.class.getName();
    /**
     * Name of the preferences file: this class's full name followed by ".localData".
     */
    private static final String LOCAL_DATA = TAG + ".localData";
    private static final String APP_DIR = "ApduTest";  // 保存日志文件的目录名
    private static final String LOG_FILE_EXTENSION = ".txt";  // 日志文件扩展名

    private Object attached = null;
    private SharedPreferences pref;
    /**
     * The pattern "0.00#" gives two to three decimals: format(2) returns "2.00" and
     * format(3.14159) returns "3.142".
     */
    DecimalFormat df = new DecimalFormat("0.00#");

    //通话状态，获取SIM卡的序列号时使用
    private TelephonyManager telephonyManager = null;

    private SpannableStringBuilder log = new SpannableStringBuilder();

    /**
     * Filled by RootActivity.onCreate through addActivity and emptied by finishAllActivities.
     */
    private Stack<Activity> activityStack = new Stack<Activity>();

    public void addActivity(Activity activity) {
        if (null == activityStack) {
            activityStack = new Stack<Activity>();
        }

        activityStack.add(activity);
    }

    public void clearLog() {
        // A buffer that is already empty is left alone and only produces a warning.
        if (null != log && log.length() > 0) {
            log.delete(0, log.length());
        } else {
            Log.w(TAG, "clearLog - log is NOT valid!");
        }
    }

    /**
     * 创建日志文件目录.
     */
    public String createLogFileDir() {
        // Only builds the path string; the directory itself is not created here.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + APP_DIR);

        return dir.getPath();
    }

    /**
     * 创建日志文件名称.
     */
    public String createLogFileName() {
        Calendar now = Calendar.getInstance(Locale.US);
        Date date = now.getTime();
        // The name has the shape year-monthday-hourminutesecond plus ".txt", so two files made in
        // the same second get the same name.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MMdd-HHmmss",
                Locale.US);
        String name = df.format(date) + LOG_FILE_EXTENSION;

        return name;
    }

    /**
     * 创建日志文件完整路径.
     */
    public String createLogFilePath() {
        return createLogFileDir() + File.separator + createLogFileName();
    }

    public void exit() {
        Logger.debug("finishAllActivities...");
        // Activities are finished first, and then the process is killed.
        finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    //关闭所有activity
    public void finishAllActivities() {
        int size = activityStack.size();
        // The indexed loop skips null entries; the stack is cleared after the loop rather than by
        // removing entries during it.
        for (int i = 0; i < size; i++) {
            if (null != activityStack.get(i)) {
                activityStack.get(i).finish();
            }
        }
        activityStack.clear();
    }

    public void finishAllActivities(Activity act) {
        for (Iterator<Activity> iterator = activityStack.iterator(); iterator.hasNext(); ) {
            Activity activity = iterator.next();
            // Keeps act (compared with equals) and any null entries; every other activity is
            // finished and removed through the iterator, which avoids a
            // ConcurrentModificationException.
            if (activity != null && !activity.equals(act)) {
                activity.finish();
                iterator.remove();
            }
        }
    }

    public String format(double value) {
        return df.format(value);
    }

    public SpannableStringBuilder getLogObj() {
        return log;
    }

    public Object getReaderAttached() {
        return attached;
    }

    /**
     * 获取SIM卡的序列号.
     */
    public String getSimSN() {
        // 获取SIM卡的序列号
        return telephonyManager.getSimSerialNumber();
    }

    public TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    /**
     * 检查某个Key值是否存在.
     *
     * @param key: key值
     */
    public boolean isKeyExist(String key) {

        return pref.contains(key);
    }

    public boolean isSIMAvailable() {
        //判断SIM卡是否可用，可用 / 不可用
        return TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.configure(true, "Seal");

        // 获取SharedPreferences对象实例
        pref = getApplicationContext().getSharedPreferences(LOCAL_DATA,
                Context.MODE_PRIVATE);
        // 获取通话服务对象
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * 查询SIM卡是否匹配.
     *
     * @param simSerial: sim卡号
     * @param deviceId: 设备号
     * @return 不做校验，总是返回true
     */
    public boolean querySimInfo(String simSerial, String deviceId) {
        return true;
    }

    /**
     * 读取整型值.
     *
     * @param key: key
     * @param def: 默认值
     * @return 读取到的数值；
     * 如果读取失败，则返回默认值def
     */
    public int read(String key, int def) {
        // Returns def when the key is absent; a value stored under the key with another type makes
        // SharedPreferences throw ClassCastException.
        return pref.getInt(key, def);
    }

    /**
     * 读取字符型数据.
     *
     * @param key: key
     * @param def: 默认值
     * @return 读取到的字符值；
     * 如果读取失败，则返回默认值def
     */
    public String read(String key, String def) {
        return pref.getString(key, def);
    }

    /**
     * 读取布尔数据.
     *
     * @param key: key
     * @param def: 默认值
     * @return 读取到的布尔数据；
     * 如果读取失败，则返回默认值def
     */
    public boolean read(String key, boolean def) {
        return pref.getBoolean(key, def);
    }

    public void removeActivity(Activity activity) {
        if (null == activityStack) {
            activityStack = new Stack<Activity>();
        }

        activityStack.remove(activity);
    }

    public void setReaderAttached(Object tag) {
        this.attached = tag;
    }

    /**
     * 写入一个整型数据.
     *
     * @param key: key
     * @param v: 待写入的整型数据
     */
    public void write(String key, int v) {
        // commit blocks until the value is written to storage, and the monitor on this object
        // keeps the three write methods from running at the same time.
        synchronized (this) {
            pref.edit().putInt(key, v).commit();
        }
    }

    /**
     * 写入一个字符型数据.
     *
     * @param key: key
     * @param s: 待写入的字符型数据
     */
    public void write(String key, String s) {
        synchronized (this) {
            pref.edit().putString(key, s).commit();
        }
    }

    /**
     * 写入一个布尔型数据.
     *
     * @param key: key
     * @param v: 待写入的布尔数据
     */
    public void write(String key, boolean v) {
        synchronized (this) {
            pref.edit().putBoolean(key, v).commit();
        }
    }

}
