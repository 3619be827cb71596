/*
 * Logs an exception at error level under the Http tag, with its stack trace.
 */
package com.quadarix.http;

import android.util.Log;

/**
 * 错误输出: 解析出错时记录异常
 */
public final class ErrorLog
{
    public static final void log(Exception e)
    {
        Log.e("Http", "error", e);
    }
}
