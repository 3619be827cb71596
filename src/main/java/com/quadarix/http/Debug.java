/*
 * Logs an exception as a warning under the Http tag, with its stack trace.
 */
package com.quadarix.http;

import android.util.Log;

/**
 * 调试输出: 解析出错时的警告
 */
public final class Debug
{
    public static final void warning(Exception e)
    {
        Log.w("Http", "warning", e);
    }
}
