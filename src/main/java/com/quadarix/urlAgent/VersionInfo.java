/*
 * Holds a remote version descriptor with version, downUrl and md5 fields. fetchVersion GETs it and
 * passes non-empty 2xx bodies to parseVersion, and compareVersion checks a version string against
 * it.
 */
package com.quadarix.urlAgent;

import android.util.Log;

import com.quadarix.stream.http.HttpRequester;
import com.quadarix.stream.http.HttpResponse2;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 版本信息
 * 获取版本信息
 */

public class VersionInfo {
    public String version = "";
    public String downUrl = "";
    public String md5 = "";

    /**
     * 获取远程版本信息
     *
     * @param url 访问地址
     */
    public static VersionInfo fetchVersion(String url, int timeout) {
        VersionInfo info = null;
        try {
            HttpRequester request = new HttpRequester();
            HttpResponse2 result = request.get(url,10000);
            // Only 2xx responses are parsed; any other status, a null response or an exception
            // leaves null.
            if (result != null && result.getStatusCode() >= 200 && result.getStatusCode() < 300) {
                String content = result.getBody();
                Log.i("Version", "content = " + content);
                if (content != "") {
                    info = parseVersion(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 版本信息解析
     *
     * @param s 版本信息
     */
    public static VersionInfo parseVersion(String s) {
        // Missing fields or malformed JSON leave the "" defaults, so this returns an object, never
        // null.
        VersionInfo version = new VersionInfo();
        try {
            JSONObject json = new JSONObject(s);
            if (json.has("version")) {
                version.version = json.getString("version");
            }

            if (json.has("downUrl")) {
                version.downUrl = json.getString("downUrl");
            }

            if (json.has("md5")) {
                version.md5 = json.getString("md5");
            }

        } catch (Exception e) {
            //异常
            e.printStackTrace();
        }
        Log.i("Version", "version = " + version.version + "-" + version.downUrl + "-" + version.md5);
        return version;
    }

    /**
     * 版本对比，相同返回0，否则返回-1
     */
    public int compareVersion(String s) {
        // Exact string match with no ordering: "1.2" and "1.2.0" count as different.
        return version.equals(s) ? 0 : -1;
    }
}
