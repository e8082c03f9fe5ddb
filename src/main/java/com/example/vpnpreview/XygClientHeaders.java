/*
 * Adds request headers with device model, brand, OS release plus SDK level, and fixed app version
 * values, each value URL-encoded and cut to a bounded length by encode.
 */
package com.example.vpnpreview;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/** 携带本应用与公开设备字段（不含任何身份标识）。 */
abstract class XygClientHeaders {

    public static void apply(HttpsURLConnection connection) {
        connection.setRequestProperty("X-Xyg-Device-Model", encode(Build.MODEL));
        connection.setRequestProperty("X-Xyg-Device-Brand", encode(Build.BRAND));
        connection.setRequestProperty(
                "X-Xyg-OS",
                encode(Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT));
        connection.setRequestProperty("X-Xyg-App-Version", encode("1.05"));
        connection.setRequestProperty(
                "X-Xyg-App-Code", encode(Integer.toString(203)));
    }

    /**
     * Null becomes empty and spaces become %20. UTF-8 is always supported, so the catch cannot
     * run. Values over 64 characters are cut; a percent escape split by the cut is dropped.
     * Example: a % at index 62 is cut to 62 characters, while a % at index 61 keeps its full
     * escape.
     */
    public static String encode(String value) {
        String encoded;
        if (value == null) value = "";
        try {
            encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            encoded = "";
        }
        if (encoded.length() <= 64) return encoded;
        String clipped = encoded.substring(0, 64);
        // 截断时不保留被切断的百分号转义。
        int escape = clipped.lastIndexOf('%');
        return escape >= 0 && escape > clipped.length() - 3
                ? clipped.substring(0, escape)
                : clipped;
    }
}
