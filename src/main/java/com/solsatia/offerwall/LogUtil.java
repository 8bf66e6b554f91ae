/*
 * Thin wrappers over android.util.Log that prefix every tag with "offerwall_", so "JavascriptUtil"
 * logs as "offerwall_JavascriptUtil". Both methods print nothing unless the enabled flag is true.
 */
package com.solsatia.offerwall;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class LogUtil {
    private static String tagPrefix = "offerwall_";
    private static boolean enabled = false;
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void debug(String tag, String info) {
        if (enabled) {
            Log.d(tagPrefix + tag, info);
        }
    }

    public static void info(String tag, String info) {
        if (enabled) {
            Log.i(tagPrefix + tag, info);
        }
    }
}
