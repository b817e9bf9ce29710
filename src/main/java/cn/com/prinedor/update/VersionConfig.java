/*
 * Keeps per-file version numbers and the time of the last update check in a private
 * SharedPreferences file, and decides whether another check is due.
 */
package cn.com.prinedor.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 配置文件存取类
 */

public class VersionConfig {
    public static final String CONFIG_NAME = "version_config";
    public static final String INDEX_HTML_KEY = "www/index.html";
    public static final String APP_JS_KEY = "app_js_key";
    public static final String APP_CSS_KEY = "app_css_key";

    private final String PREFERENCES_VERSION_NUM = "version_num";
    private final String PREFERENCES_CHECK_TIME = "check_time";

    private SharedPreferences db = null;
    /**
     * 检测间隔
     */
    private final long CHECK_INTERVAL = 60*1000;

    public VersionConfig(Context mContext){
      db = mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The key is "version_num_" plus the given name, and commit() writes it synchronously.
     */
    public void setVersionNum(String name, int value){
        db.edit().putInt(PREFERENCES_VERSION_NUM + "_" + name, value).commit();
    }

    public int getVersionNum(String name){
        // Files never recorded read as 0, so any positive remote version counts as newer.
        return db.getInt(PREFERENCES_VERSION_NUM + "_" + name, 0);
    }

    public void setCheckVersionTime(long value){
        db.edit().putLong(PREFERENCES_CHECK_TIME, value).commit();
    }

    public boolean isNeedUpdate(){

        long old_time = db.getLong(PREFERENCES_CHECK_TIME, 0);
        Log.d("VersionConfig", "old_time: " + old_time);
        // For example, a last check 30000 ms ago gives 30000 > 60000, which is false, so no check
        // is made; an unset time of 0 always allows one.
        return System.currentTimeMillis() - old_time > CHECK_INTERVAL;
    }
}
