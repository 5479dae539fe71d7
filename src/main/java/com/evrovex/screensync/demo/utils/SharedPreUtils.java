/*
 * Singleton over one private SharedPreferences file opened from the application object. Writes go
 * through apply, so readers in the process see them at once while the disk write happens in the
 * background.
 */
package com.evrovex.screensync.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovex.screensync.demo.app.MyApp;

/**
 * 应用配置，保存在同一个SharedPreferences文件中
 */
public class SharedPreUtils {
    private static final String FILE_NAME = "screensync_config";
    /**
     * The cache is rebuilt whenever MyApp.getInstance() returns a different object than the one
     * stored, compared by reference.
     */
    private static SharedPreUtils instance;
    private final Context context;
    private final SharedPreferences sp;

    private SharedPreUtils(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized SharedPreUtils getInstance() {
        if (instance == null || instance.context != MyApp.getInstance()) {
            instance = new SharedPreUtils(MyApp.getInstance());
        }
        return instance;
    }

    public void putBoolean(String key, boolean value) {
        // apply reports no failure of the background disk write.
        sp.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /**
     * 没有保存过时返回""
     */
    public String getString(String key) {
        // With "" as the default, a stored empty string and a missing key look the same.
        return sp.getString(key, "");
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }
}
