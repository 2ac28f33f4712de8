/*
 * Native scan code reads its age and size filters here, straight from the preferences file the
 * Flutter side writes, so each call sees the latest saved value.
 */
package com.velnovex.flutterimagefinder.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the scan settings that Dart stores through shared_preferences: file
 * "FlutterSharedPreferences", keys with the "flutter." prefix, ints kept as long. 0 when absent.
 */
public class SPUtils {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** 1-4 keep files modified within 7, 30, 180 or 360 days; any other value sets no limit. */
    public static int getImgScanSettingTime(Context context) {
        // getLong is used because the value is stored as a long and getInt would throw on it;
        // narrowing to int loses nothing for the codes 1-4.
        return (int) getPreferences(context).getLong("flutter.imgScanSettingTime", 0);
    }

    /** 1-4 pick a size band: under 100 KB, 100 KB-1 MB, 1-10 MB, 10 MB and more. */
    public static int getImgScanSettingSize(Context context) {
        return (int) getPreferences(context).getLong("flutter.imgScanSettingSize", 0);
    }
}
